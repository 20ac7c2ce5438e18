/*
 * Checks the two display windows the tab opens: the rule-base frame with its package panels and
 * the working-memory snapshot table. Each test builds a working memory from the shared rule base,
 * asks the tab to display it, then finds components in the frame by title and type.
 */
package ru.galrenex.dro;

import static org.junit.Assert.assertEquals;
import static ru.galrenex.dro.Example.*;

import javax.swing.JTable;

import org.drools.WorkingMemory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Display Rule Base and Display Working Memory, with the panels they show. */
public class WindowsTest {

    @Rule
    public TestRule onEventThread = ON_EVENT_THREAD;

    @Test
    public void displayRuleBaseListsWhatEachPackageHolds() throws Exception {
        ruleBase();
        tab().displayRuleBase();
        String text = null;
        // Several package panels can exist, and only the one whose text mentions rule Adult is
        // kept. If none does, text stays null and the assertions below throw.
        for (PackagePanel panel : find(frame("Rule Base"), PackagePanel.class)) {
            if (panel.text.getText().contains("rule Adult")) {
                text = panel.text.getText();
            }
        }
        for (String line : new String[] {"import onto.Person", "global java.lang.Integer adultAge",
                "function greeting", "rule Minor-check", "rule Minor-warn", "rule String fact"}) {
            // Each line must end in a newline, so a longer declaration that merely starts with the
            // expected text cannot pass.
            assertEquals(line, true, text.contains(line + "\n"));
        }
    }

    @Test
    public void displayWorkingMemoryShowsTheFactsSortedWithTheirFields() throws Exception {
        WorkingMemory wm = ruleBase();
        // Facts go in as Tom, string, Bob, but the rows are expected in the order string, Bob,
        // Tom.
        wm.insert(DroolsTab.mapInstance(instance("Tom")));
        wm.insert("a string");
        wm.insert(DroolsTab.mapInstance(instance("Bob")));
        tab().displayWorkingMemory();
        JTable table = find(frame("Working Memory Snapshot"), JTable.class).get(0);
        assertEquals(3, table.getRowCount());
        assertEquals("title", table.getColumnName(1));
        assertEquals("a string", table.getValueAt(0, 0));
        // The plain string has no title field, so its cell is an empty string, not null.
        assertEquals("", table.getValueAt(0, 1));
        assertEquals("Bob", table.getValueAt(1, 1));
        assertEquals(70, table.getValueAt(1, 2));
        assertEquals("Tom", table.getValueAt(2, 1));
    }
}
