/*
 * Builds a scroll panel whose non-editable text area lists the package's imports, then globals,
 * then functions, then rules, each as a keyword and a name on its own line, in the iteration order
 * of the package's maps and rules.
 */
package ru.galrenex.dro;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.drools.rule.Rule;

/**
 * Read-only view of a compiled package: its imports, globals, functions and rules, one a line.
 */
public class PackagePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    JTextArea text = new JTextArea();

    public PackagePanel(org.drools.rule.Package pkg) {
        super(new BorderLayout());
        text.setEditable(false);
        for (String imp : pkg.getImports().keySet()) {
            text.append("import " + imp + "\n");
        }
        for (Map.Entry<String, String> global : pkg.getGlobals().entrySet()) {
            // Each global prints its entry value and then its key, which is the type-then-name
            // order of a global declaration.
            text.append("global " + global.getValue() + " " + global.getKey() + "\n");
        }
        for (String function : pkg.getFunctions().keySet()) {
            text.append("function " + function + "\n");
        }
        for (Rule rule : pkg.getRules()) {
            text.append("rule " + rule.getName() + "\n");
        }
        add(new JScrollPane(text), BorderLayout.CENTER);
    }
}
