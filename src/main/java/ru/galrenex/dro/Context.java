/*
 * Shows a modal form for editing the values of a map and writes the edited values back into it.
 * update builds the form through getPanel, which creates one widget per entry and records it by
 * key in the static components map. Once the dialog is confirmed, update reads each widget back
 * through that same map, so getPanel must run before the read-back, and each call replaces the
 * previous set of widgets.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Cls;
import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.ui.InstanceField;
import edu.stanford.smi.protege.util.CollectionUtilities;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Context {
	
	private static Map<Object, Component> components;
	
	private static JPanel getPanel(Map<Object, Object> fields) {
		JPanel panel = new JPanel();
		int size = fields.size();
		// Up to ten entries go in one column; from eleven on they use two columns with size/2+1
		// rows, so 11 entries give a 6 by 2 grid.
		if (size < 11) {
			panel.setLayout(new java.awt.GridLayout(size,1));
		} else {
			panel.setLayout(new java.awt.GridLayout(size/2+1,2));
		}
		components = new HashMap<Object, Component>();
		Set<Object> keys = fields.keySet();
		Iterator<Object> iter = keys.iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object value = fields.get(key);
			Component component;
			if (value instanceof Instance) {
				component = newInstanceField(key,(Instance)value);
			} else {
				// ObjectField is an inner class, so this static method needs a Context instance to
				// create it.
				component = (new Context()).new ObjectField(key, value);
			}
			panel.add(component);
			components.put(key, component);
		}
		return panel;
	}
	
	private static InstanceField newInstanceField(Object name, Instance ins) {
		Cls cls = ins.getDirectType();
		// Keys are cast to String because they serve as the field labels; the field's allowed
		// classes are limited to the instance's direct type.
		InstanceField instanceField = new InstanceField((String)name, CollectionUtilities.createCollection(cls));
		instanceField.setInstance(ins);
		instanceField.createSelectInstanceAction();
		instanceField.createRemoveInstanceAction();
		return instanceField;
	}
	
	class ObjectField extends JPanel {
		private static final long serialVersionUID = 1L;
		JTextField field;
		public ObjectField(Object name, Object value) {
			setLayout(new GridLayout(2, 1));
			
			add(new JLabel((String)name));
			field = new JTextField(value.toString());
			add(field);
		}
	}

	
	public static void update(Map<Object, Object> map, String header1, String header2) {
		// An empty map shows no dialog and is left unchanged.
		if (! map.isEmpty()) {
			boolean fill = DroolsTab.showModal(header1,getPanel(map),header2);
			if (fill) {
				Set<Object> keys = components.keySet();
				Iterator<Object> iter = keys.iterator();
				while (iter.hasNext()) {
					Object key = iter.next();
					Object comp = components.get(key);
					if (comp instanceof InstanceField) {
						map.put(key, ((InstanceField)comp).getInstance());
					} else {
						// Non-instance values come back as the text field's String, whatever type
						// they had before.
						map.put(key, ((ObjectField)comp).field.getText());
					}
				}
			}
		}
	}
	
}
