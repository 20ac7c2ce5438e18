/*
 * Builds a table of a working memory's facts as they are when the panel is made. The first column
 * holds each fact, and every other column holds the public field named by the instance's
 * display-fields slot, read by reflection. When the sort slot names a field, rows are ordered by
 * that field's string form. Selecting a row hands its fact to DroolsTab.displayObject, and a
 * failure there is logged rather than thrown.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Instance;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.drools.WorkingMemory;

/**
 * A table of the facts in a working memory: the fact, then the public fields that the working
 * memory instance's display-fields name, sorted by the field that its sort slot names.
 */
public class WorkingMemoryInspector extends JPanel {

    private static final long serialVersionUID = 1L;

    JTable table;

    public WorkingMemoryInspector(WorkingMemory workingMemory, Instance wmi) {
        super(new BorderLayout());
        List<String> fields = new ArrayList<String>(wmi.getOwnSlotValues(KB.s_display_fields));
        final String sort = (String) wmi.getOwnSlotValue(KB.s_sort);
        final List<Object> facts = new ArrayList<Object>();
        // The facts are copied once, so the table does not show facts inserted or retracted later;
        // a new inspector must be built to see them.
        for (Iterator<?> iter = workingMemory.iterateObjects(); iter.hasNext();) {
            facts.add(iter.next());
        }
        if (sort != null) {
            Collections.sort(facts, new Comparator<Object>() {

                public int compare(Object a, Object b) {
                    // fieldValue turns a missing field or a null value into an empty string, so
                    // every fact can be compared, and such facts sort before any non-empty value.
                    return fieldValue(a, sort).toString().compareTo(fieldValue(b, sort).toString());
                }
            });
        }
        String[] columns = new String[fields.size() + 1];
        columns[0] = "fact";
        for (int j = 0; j < fields.size(); j++) {
            columns[j + 1] = fields.get(j);
        }
        // The header row doubles as the field lookup: column j reads the field named columns[j],
        // so display fields [age] give each row the fact and then its age.
        Object[][] data = new Object[facts.size()][columns.length];
        for (int i = 0; i < facts.size(); i++) {
            data[i][0] = facts.get(i);
            for (int j = 1; j < columns.length; j++) {
                data[i][j] = fieldValue(facts.get(i), columns[j]);
            }
        }
        table = new JTable(data, columns);
        // selecting a row opens its fact
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent event) {
                int row = table.getSelectedRow();
                // getSelectedRow is -1 when the selection is cleared, and the listener hears that
                // change too, so nothing is opened then.
                if (row >= 0) {
                    try {
                        DroolsTab.displayObject(facts.get(row), null);
                    } catch (Exception ex) {
                        Logger.getLogger(WorkingMemoryInspector.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    // the value of the fact's public field, or empty where it has no such field or no value
    private static Object fieldValue(Object fact, String name) {
        try {
            Object value = fact.getClass().getField(name).get(fact);
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
}
