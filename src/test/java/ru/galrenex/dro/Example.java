package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.Slot;
import edu.stanford.smi.protege.ui.ProjectManager;
import edu.stanford.smi.protege.util.ComponentUtilities;
import edu.stanford.smi.protege.widget.AbstractListWidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.drools.WorkingMemory;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Starts the program once on the shipped example project, as its users start it, and answers
 * its dialogs the way a user would.
 */
class Example {

    private static DroolsTab tab;

    /** Runs each test on the event thread, where the tab's buttons run their actions. */
    static final TestRule ON_EVENT_THREAD = new TestRule() {

        public Statement apply(final Statement base, Description description) {
            return new Statement() {

                public void evaluate() throws Throwable {
                    final Throwable[] thrown = new Throwable[1];
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            try {
                                base.evaluate();
                            } catch (Throwable t) {
                                thrown[0] = t;
                            }
                        }
                    });
                    if (thrown[0] != null) {
                        throw thrown[0];
                    }
                }
            };
        }
    };

    static DroolsTab tab() throws Exception {
        if (tab == null) {
            DroolsTab.main(new String[] {"kb/dro.pprj"});
            tab = DroolsTab.getDroTab();
            tab.compileOntology();
        }
        // the command-line tools point KB at the projects they load
        KB.setKb(ProjectManager.getProjectManager().getCurrentProject().getKnowledgeBase());
        return tab;
    }

    /** A new rule base of the current RuleBase instance, made as Create Rule Base makes it. */
    static WorkingMemory ruleBase() throws Exception {
        tab().createRuleBase();
        return DroolsTab.getWorkingMemory();
    }

    /** Selects a value in the list of the tab's form that shows the slot. */
    static void select(Slot slot, Object value) {
        for (AbstractListWidget w : find(tab, AbstractListWidget.class)) {
            if (w.getSlot().equals(slot)) {
                w.setSelection(value);
            }
        }
    }

    static String status() {
        for (Component c : tab.getComponents()) {
            if (c instanceof JLabel) {
                return ((JLabel) c).getText();
            }
        }
        return null;
    }

    static Instance instance(String name) {
        return KB.kb.getInstance(name);
    }

    static List<Object> facts(WorkingMemory wm) {
        List<Object> facts = new ArrayList<Object>();
        for (java.util.Iterator<?> iter = wm.iterateObjects(); iter.hasNext();) {
            facts.add(iter.next());
        }
        return facts;
    }

    /** The showing frame with this title that was opened last. */
    static Frame frame(String title) {
        Frame found = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && title.equals(f.getTitle())) {
                found = f;
            }
        }
        return found;
    }

    static <T> List<T> find(Container c, Class<T> type) {
        return new ArrayList<T>(ComponentUtilities.getDescendentsOfClass(type, c));
    }

    /**
     * Answers the next dialog from another thread: selects the list rows of the named frames, then
     * presses the button.
     */
    static void answer(final String button, final String... names) {
        new Thread() {

            public void run() {
                try {
                    for (int i = 0; i < 200; i++) {
                        Thread.sleep(100);
                        for (final Window w : Window.getWindows()) {
                            if (w instanceof Dialog && w.isShowing()) {
                                SwingUtilities.invokeAndWait(new Runnable() {

                                    public void run() {
                                        press(w, button, Arrays.asList(names));
                                    }
                                });
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void press(Window w, String button, List<String> names) {
        for (JList list : find(w, JList.class)) {
            List<Object> picked = new ArrayList<Object>();
            for (Object item : ComponentUtilities.getListValues(list)) {
                if (item instanceof Instance && names.contains(((Instance) item).getName())) {
                    picked.add(item);
                }
            }
            ComponentUtilities.setSelectedValues(list, picked);
        }
        for (AbstractButton b : find(w, AbstractButton.class)) {
            if (button.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
    }
}
