/*
 * Puts a Drools rule engine inside a Protégé tab and drives it from knowledge-base instances. One
 * selected rule-base instance supplies package names, rule packages, scripts and the items to
 * assert, while the engine state lives in static fields. That static state lets Groovy scripts,
 * scenarios and rules reach it through static methods. The usual order is setup, then initialize,
 * then compile or create the rule base, which sets the onto package, the rule base and the working
 * memory. Only after that can facts be asserted and rules fired. Helpers at the end open windows
 * for expert-system messages, object drill-down and compilation output.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.Application;
import edu.stanford.smi.protege.model.Cls;
import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.Project;
import edu.stanford.smi.protege.model.Slot;
import edu.stanford.smi.protege.model.SystemFrames;
import edu.stanford.smi.protege.model.WidgetDescriptor;
import edu.stanford.smi.protege.ui.DisplayUtilities;
import edu.stanford.smi.protege.ui.ProjectManager;
import edu.stanford.smi.protege.ui.ProjectView;
import edu.stanford.smi.protege.util.CollectionUtilities;
import edu.stanford.smi.protege.util.ComponentFactory;
import edu.stanford.smi.protege.util.ModalDialog;
import edu.stanford.smi.protege.widget.AbstractListWidget;
import edu.stanford.smi.protege.widget.AbstractTabWidget;
import edu.stanford.smi.protege.widget.ClsWidget;
import edu.stanford.smi.protege.widget.SlotWidget;
import edu.stanford.smi.protege.widget.TabWidget;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.drools.FactHandle;
import org.drools.RuleBase;
import org.drools.RuleBaseFactory;
import org.drools.WorkingMemory;
import org.drools.compiler.DroolsError;
import org.drools.compiler.FunctionError;
import org.drools.compiler.PackageBuilder;
import org.drools.compiler.PackageBuilderErrors;
import org.drools.lang.descr.FunctionDescr;

import ru.galrenex.util.OntoJava;

/**
 * A Protégé tab widget whose instance state is limited to the UI. Rule base, working memory and
 * the selected configuration instance are static, so one set is shared by every caller in the JVM.
 */
public class DroolsTab extends AbstractTabWidget {

    public final static String START_TIMER = "Start Timer";
    public final static String STOP_TIMER = "Stop Timer";

    /**
     * Largest size showModal lets its content take before wrapping it in a scroll pane; it can be
     * changed through setWindowSize.
     */
    private static Dimension windowSize = new Dimension(800, 600);

    /**
     * Set in setup and bound as "prj" for Groovy scripts.
     */
    private static Project project = null;
    /**
     * Instance whose own slots configure every action; while it is null, most buttons do nothing.
     */
    private static Instance ruleBaseInstance = null;
    /**
     * Replaced by every call to createRuleBase(Collection), even one that later fails.
     */
    private static RuleBase ruleBase = null;
    /**
     * Stateful session created only when all packages compiled; it stays unchanged when a later
     * build fails, so it can still belong to an older rule base.
     */
    private static WorkingMemory workingMemory = null;
    /**
     * Last tab passed to setup; static methods use it as the Groovy "dro" variable, as a class
     * loader source and as a dialog anchor.
     */
    private static DroolsTab droTab = null;

    /**
     * Runtime form for ruleBaseInstance; the selections in its list slot widgets decide which
     * scripts, classes, instances and strings the actions use.
     */
    private ClsWidget ruleBaseWidget = null;
    /**
     * Java package of the generated ontology classes, which mapInstance needs; compileOntology,
     * createRuleBase() and setOntopackage set it.
     */
    private static String ontopackage = null;

    /**
     * Only read and written through getParameters and setParameters.
     */
    private static Map parameters = null;
    /**
     * Static so that static methods can report progress through setStatus.
     */
    private static JLabel status = new JLabel();
    /**
     * Kept so that changeRuleBase can remove the old form before adding the new one.
     */
    private static Component ruleBaseComponent = null;

    /**
     * advices and pages are parallel models: each message is inserted at index 0 of both, so row i
     * of the message list belongs to the page map at index i.
     */
    private static DefaultListModel advices;
    private static DefaultListModel pages;
    private static JList advicesJList;
    /**
     * Null until the first message is shown, and set back to null when the window is closed.
     */
    private static JFrame advicesJFrame;

    // last object shown by displayObject, to avoid opening it twice in a row
    private static Object displ_obj;

    /**
     * Protégé calls setup before initialize; the knowledge base goes to KB first because
     * initialize reads KB.c_RuleBase.
     */
    public void setup(WidgetDescriptor descr, Project prj) {
        super.setup(descr, prj);
        KB.setKb(prj.getKnowledgeBase());
        project = prj;
        // Static methods called from scripts and rules need this instance, so the latest tab
        // replaces any earlier one.
        droTab = this;
        System.gc();
    }

    /**
     * The rule base instance must be chosen before createRuleBaseComponent runs, because that
     * method builds its form from ruleBaseInstance; the form goes in the center, the buttons east
     * and the status line south.
     */
    public void initialize() {
        setLabel("Drools");
        JPanel rpanel = new JPanel();
        rpanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        setAnnotatedOrFirstRuleBaseInstance();
        addButtons(rpanel);
        ruleBaseComponent = createRuleBaseComponent();
        add(ruleBaseComponent, BorderLayout.CENTER);
        add(rpanel, BorderLayout.EAST);
        add(status, BorderLayout.SOUTH);
    }

    private static void setStatus(String mess) {
        status.setText(mess);
    }

    /**
     * Prefers a RuleBase instance that carries any annotation and falls back to the first
     * instance. When the class is missing or has no instances, ruleBaseInstance keeps whatever
     * value it already held.
     */
    void setAnnotatedOrFirstRuleBaseInstance() {
        Cls rbcls = KB.c_RuleBase;
        if (rbcls != null) {
            Collection<Instance> rbinss = rbcls.getInstances();
            if (!rbinss.isEmpty()) {
                // With a null text, any annotation whose annotated instance is among rbinss
                // matches.
                ruleBaseInstance = findAnnotated(rbinss, null);
                if (ruleBaseInstance == null) {
                    ruleBaseInstance = rbinss.iterator().next();
                }
            }
        }
    }

    /**
     * As a side effect sets ruleBaseWidget, which the assert and script actions read; when no
     * instance is selected it returns null and ruleBaseWidget keeps its old value.
     */
    Component createRuleBaseComponent() {
        if (ruleBaseInstance != null) {
            ruleBaseWidget = project.createRuntimeClsWidget(ruleBaseInstance);
            JPanel header = new JPanel();
            header.add(new JLabel("<html><body><h2>Rule Base Instance"));
            JPanel rbpanel = new JPanel(new BorderLayout());
            rbpanel.add(header, BorderLayout.NORTH);
            rbpanel.add((Component) ruleBaseWidget, BorderLayout.CENTER);
            return new JScrollPane(rbpanel);
        } else {
            return null;
        }
    }

    /**
     * Puts the text area, wrapped in a scroll pane, in the bottom half of the split pane.
     */
    void addConsole(JSplitPane panel, JTextArea jta) {
        panel.setBottomComponent(new JScrollPane(jta));
    }

    /**
     * Each listener delegates to one action method. The panel order differs from the creation
     * order, with Evaluate Scripts placed right after Change Rule Base, and GridLayout(13, 1)
     * gives each of the 13 buttons one equal row.
     */
    void addButtons(JPanel panel) {
        JButton compOnbut = new JButton("Compile Ontology");
        JButton creaRBbut = new JButton("Create Rule Base");
        JButton dispRBbut = new JButton("Display Rule Base");
        JButton chenRBbut = new JButton("Change Rule Base");
        JButton mapClabut = new JButton("Assert Classes");
        JButton mapInsbut = new JButton("Assert Instances");
        JButton assStrbut = new JButton("Assert Strings");
        JButton fireRubut = new JButton("Fire All Rules");
        JButton displayWM = new JButton("Display Working Memory");
        JButton clearWoMe = new JButton("Clear Working Memory");
        JButton evalScrip = new JButton("Evaluate Scripts");
        JButton loadPkbut = new JButton("Load Packages");
        JButton savePkbut = new JButton("Save Packages");
        compOnbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                compileOntology();
            }
        });
        creaRBbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                createRuleBase();
            }
        });
        // displayRuleBase declares Exception, so this listener logs any failure instead of letting
        // it reach the event thread.
        dispRBbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    displayRuleBase();
                } catch (Exception ex) {
                    Logger.getLogger(DroolsTab.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        chenRBbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                changeRuleBase();
            }
        });
        mapClabut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                assertClasses();
            }
        });
        mapInsbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                assertInstances();
            }
        });
        assStrbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                assertStrings();
            }
        });
        fireRubut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                fireAllRules();
            }
        });
        displayWM.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayWorkingMemory();
            }
        });
        clearWoMe.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                clearWorkingMemory();
            }
        });
        evalScrip.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                evaluateScripts();
            }
        });
        loadPkbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                loadPackages();
            }
        });
        savePkbut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                savePackages();
            }
        });
        panel.setLayout(new GridLayout(13, 1));
        panel.add(compOnbut);
        panel.add(creaRBbut);
        panel.add(dispRBbut);
        panel.add(chenRBbut);
        panel.add(evalScrip);
        panel.add(mapClabut);
        panel.add(mapInsbut);
        panel.add(assStrbut);
        panel.add(fireRubut);
        panel.add(displayWM);
        panel.add(clearWoMe);
        panel.add(loadPkbut);
        panel.add(savePkbut);
    }

    /**
     * Needs both the package and the classpath slots. For each top class it runs OntoJava to
     * generate Java classes and gathers the returned messages, then shows them and writes them to
     * compilation.log. ontopackage is assigned even when the classpath is missing.
     */
    void compileOntology() {
        if (ruleBaseInstance != null) {
            ontopackage = (String) ruleBaseInstance.getOwnSlotValue(KB.s_onto_package);
            String classp = (String) ruleBaseInstance.getOwnSlotValue(KB.s_onto_classpath);
            if (ontopackage != null && classp != null) {
                Collection<Cls> topclasses = ruleBaseInstance.getOwnSlotValues(KB.s_onto_topclasses);
                Collection<String> mess = new ArrayList<String>();
                mess.add("Compilation of: " + new Date());
                for (Iterator<Cls> iter = topclasses.iterator(); iter.hasNext();) {
                    Cls topclass = iter.next();
                    mess.add("\nTop class: " + topclass.getName());
                    mess.add("----------------------------------------");
                    // A fresh OntoJava is created for each top class, all with the same classpath,
                    // package and knowledge base.
                    OntoJava oj = new OntoJava(classp, ontopackage, KB.kb);
                    mess.addAll(oj.createClasses(topclass.getName()));
                }
                // The message list starts with one date line and gets two header lines per top
                // class; with two top classes yielding five lines each, size is 1 + 4 + 10 = 15
                // and the status reports 15 - 4 = 11.
                displayMessages("Ontology Compilation Results", mess);
                logMessages("compilation.log", mess);
                // each top class adds two header lines to the messages
                setStatus("Compiled near " + (mess.size() - topclasses.size()*2) + " classes into " +
                        classp + "/" + ontopackage);
            }
        }
    }

    /**
     * Checks the configuration before building. A false result means package or global errors
     * already printed to the console, while an exception is reported as a separate status.
     */
    void createRuleBase() {
        if (ruleBaseInstance != null) {
            // Refreshed here as well, so mapInstance uses this instance's package even when
            // Compile Ontology was not pressed in this session.
            ontopackage = (String) ruleBaseInstance.getOwnSlotValue(KB.s_onto_package);
            if (ontopackage != null) {
                Collection<Instance> packages = ruleBaseInstance.getOwnSlotValues(KB.s_packages);
                if (!packages.isEmpty()) {
                    try {
                        if (createRuleBase(packages)) {
                            setStatus("Rule Base created.");
                        } else {
                            setStatus("Creating Rule Base errors!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        setStatus("Creating Rule Base exception!");
                    }
                } else {
                    setStatus("Packages not defined!");
                }
            } else {
                setStatus("Ontopackage not defined!");
            }
        }
    }

    /**
     * Opens one tab per compiled package, each rendered by PackagePanel; does nothing before a
     * rule base exists.
     */
    void displayRuleBase() throws Exception {
        if (ruleBase != null) {
            JTabbedPane jtb = new JTabbedPane();
            org.drools.rule.Package[] pp = ruleBase.getPackages();
            for (int i = 0; i < pp.length; i++) {
                org.drools.rule.Package p = pp[i];
                jtb.add(p.getName(), new PackagePanel(p));
            }
            jtb.setPreferredSize(new Dimension(800, 600));
            JFrame f = new JFrame("Rule Base");
            f.getContentPane().add(jtb);
            f.pack();
            f.setLocationRelativeTo(Application.getMainWindow());
            f.setVisible(true);
        }
    }

    /**
     * Only swaps the displayed form and the configuration instance; ruleBase, workingMemory and
     * ontopackage stay as built from the previous instance until the next create or compile.
     */
    void changeRuleBase() {
        Instance selected = DisplayUtilities.pickInstance(this,
                CollectionUtilities.createCollection(KB.c_RuleBase),
                "Select Rule Base Instance");
        if (selected != null) {
            ruleBaseInstance = selected;
            // The old component must be removed before the new one is added to CENTER, and
            // validate then lays the tab out again.
            remove(ruleBaseComponent);
            ruleBaseComponent = createRuleBaseComponent();
            add(ruleBaseComponent, BorderLayout.CENTER);
            validate();
        }
    }

    /**
     * Scripts run in selection order and stop at the first exception. Effects of earlier scripts
     * stay, and the dialog names the failing one because scriptTitle was updated just before it
     * ran.
     */
    void evaluateScripts() {
        if (ruleBaseInstance != null) {
            Collection<Instance> scripts = ruleBaseInstance.getOwnSlotValues(KB.s_scripts);
            SlotWidget slotWidget = ruleBaseWidget.getSlotWidget(KB.s_scripts);
            // only the scripts selected in the list widget are evaluated
            if (slotWidget instanceof AbstractListWidget) {
                scripts = ((AbstractListWidget) slotWidget).getSelection();
            }
            String scriptTitle = "";
            try {
                int ns = 0;
                for (Iterator<Instance> iter = scripts.iterator(); iter.hasNext();) {
                    Instance scriptInst = iter.next();
                    scriptTitle = (String) scriptInst.getOwnSlotValue(KB.s_title);
                    evaluateScript(scriptInst);
                    ns += 1;
                }
                setStatus(ns + " scripts evaluated.");
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Exception while evaluating script " + scriptTitle,
                        "Script Evaluation", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Requires a working memory. A failure on one class is reported in a dialog and the loop goes
     * on to the next class, while assertInstances stops at its first failure.
     */
    void assertClasses() {
        if (ruleBaseInstance != null && workingMemory != null) {
            Collection<Cls> classes = ruleBaseInstance.getOwnSlotValues(KB.s_assert_classes);
            SlotWidget slotWidget = ruleBaseWidget.getSlotWidget(KB.s_assert_classes);
            if (slotWidget instanceof AbstractListWidget) {
                classes = ((AbstractListWidget) slotWidget).getSelection();
            }
            for (Iterator<Cls> iter = classes.iterator(); iter.hasNext();) {
                Cls cls = iter.next();
                try {
                    // Instances of the class inserted before a mapping failure remain in working
                    // memory.
                    assertClass(cls);
                    setStatus("Asserted class : " + cls + " instances");
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Exception while asserting class " + cls + " instances!",
                            "Class Assertion", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Each instance is mapped to its generated Java object before insertion. The first failure
     * shows a dialog and ends the method, leaving earlier inserts in place.
     */
    void assertInstances() {
        if (ruleBaseInstance != null && workingMemory != null) {
            Collection<Instance> instances = ruleBaseInstance.getOwnSlotValues(KB.s_assert_instances);
            SlotWidget slotWidget = ruleBaseWidget.getSlotWidget(KB.s_assert_instances);
            if (slotWidget instanceof AbstractListWidget) {
                instances = ((AbstractListWidget) slotWidget).getSelection();
            }
            for (Iterator<Instance> iter = instances.iterator(); iter.hasNext();) {
                Instance instance = iter.next();
                try {
                    workingMemory.insert(mapInstance(instance));
                    setStatus("Asserted: " + instance);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Exception while asserting instance " + instance,
                            "Instance Assertion", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }
    }

    /**
     * Slot values are inserted as they are, without mapping, and the status line ends up showing
     * only the last value inserted.
     */
    void assertStrings() {
        if (ruleBaseInstance != null && workingMemory != null) {
            Collection<String> strings = ruleBaseInstance.getOwnSlotValues(KB.s_assert_strings);
            SlotWidget slotWidget = ruleBaseWidget.getSlotWidget(KB.s_assert_strings);
            if (slotWidget instanceof AbstractListWidget) {
                strings = ((AbstractListWidget) slotWidget).getSelection();
            }
            for (Iterator<String> iter = strings.iterator(); iter.hasNext();) {
                Object stringObject = iter.next();
                workingMemory.insert(stringObject);
                setStatus("Asserted: " + stringObject);
            }
        }
    }

    /**
     * The status text is set even when there is no working memory and nothing was fired.
     */
    void fireAllRules() {
        if (workingMemory != null) {
            workingMemory.fireAllRules();
        }
        setStatus("All rules fired.");
    }

    /**
     * The rule base instance must name a working-memory instance in its slot; the inspector
     * receives both the live session and that instance.
     */
    void displayWorkingMemory() {
        if (workingMemory != null && ruleBaseInstance != null) {
            Instance wmi = (Instance) ruleBaseInstance.getOwnSlotValue(KB.s_working_memory);
            if (wmi != null) {
                WorkingMemoryInspector wmInspector =
                        new WorkingMemoryInspector(workingMemory, wmi);
                wmInspector.setPreferredSize(new Dimension(800, 600));
                JFrame f = new JFrame("Working Memory Snapshot");
                f.getContentPane().add(wmInspector);
                f.pack();
                f.setLocationRelativeTo(Application.getMainWindow());
                f.setVisible(true);
            } else {
                setStatus("Working Memory Instance not found!");
            }
        }
    }

    /**
     * Asks first; JOptionPane.OK_OPTION and YES_OPTION are both 0, so answering Yes goes on while
     * No, Cancel or closing the dialog returns.
     */
    void clearWorkingMemory() {
        if (workingMemory != null) {
            int i = JOptionPane.showConfirmDialog(this, "Clear Working Memory?");
            if (i != JOptionPane.OK_OPTION) {
                return;
            }
            int cnt = 0;
            // Every fact handle is retracted and counted, so the status shows how many facts were
            // removed.
            for (Iterator iter = workingMemory.iterateFactHandles(); iter.hasNext();) {
                FactHandle fhandle = (FactHandle) iter.next();
                workingMemory.retract(fhandle);
                cnt += 1;
            }
            setStatus("Retracted: " + cnt);
        }
    }

    /**
     * For each chosen package that has a path, DrlParser reads that file into the package
     * instance. Packages without a path are skipped silently, and the status line reflects only
     * the last package processed.
     */
    void loadPackages() {
        Collection<Instance> selpacks =
                DisplayUtilities.pickInstances(this, KB.kb,
                CollectionUtilities.createCollection(KB.c_Package),
                "Select Packages to Load");
        for (Iterator<Instance> iter = selpacks.iterator(); iter.hasNext();) {
            Instance pkginst = iter.next();
            Object path = pkginst.getOwnSlotValue(KB.s_path);
            if (path != null) {
                DrlParser dp = new DrlParser(KB.kb, pkginst);
                try {
                    // A parse exception is only printed; the error list is still checked below, so
                    // the status may report success after an exception.
                    dp.parse((String) path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int errs = dp.getErrors().size();
                if (errs > 0) {
                    setStatus("Loading package from " + path + " eroors " + errs);
                    for (Iterator iter1 = dp.getErrors().iterator(); iter1.hasNext();) {
                        Object element = iter1.next();
                        System.out.println("Loading package from " + path +
                                " error: " + element);
                    }
                } else {
                    setStatus("Packages loaded.");
                }
            }
        }
    }

    /**
     * For each chosen package that has a path, CreatedEmitter writes its rules to that path. Any
     * exception marks the whole save as failed, but the remaining packages are still written.
     */
    void savePackages() {
        boolean errors = false;
        Collection<Instance> selpacks =
                DisplayUtilities.pickInstances(this, KB.kb,
                CollectionUtilities.createCollection(KB.c_Package),
                "Select Packages to Save");
        for (Iterator<Instance> iter = selpacks.iterator(); iter.hasNext();) {
            Instance pkginst = iter.next();
            Object path = pkginst.getOwnSlotValue(KB.s_path);
            if (path != null) {
                CreatedEmitter ce = new CreatedEmitter(pkginst);
                try {
                    ce.createAndEmitRules((String) path);
                } catch (Exception e) {
                    e.printStackTrace();
                    errors = true;
                }
            }
        }
        if (errors) {
            setStatus("Save packages errors");
        } else {
            setStatus("Packages saved");
        }
    }

    /**
     * Silently does nothing without a rule base instance and working memory, or when no Scenario
     * has the title. Otherwise the scenario object is inserted with its converted context map and
     * all rules are fired.
     */
    public static void startScenario(String title, Map params) throws Exception {
        if (ruleBaseInstance != null && workingMemory != null) {
            Instance sceninst = findForTitle("Scenario", title);
            if (sceninst != null) {
                ProtegeInstance instance = mapInstance(sceninst);
                instance.setCtxmap(collectionsToInstances(params));
                workingMemory.insert(instance);
                workingMemory.fireAllRules();
            }
        }
    }

    // replaces collection values (holding a label) by the MapOb instance with that label, creating it if needed
    private static Map collectionsToInstances(Map params) {
        for (Object key : params.keySet()) {
            Object val = params.get(key);
            if (val instanceof Collection) {
                // Only the first element is used as the label, so {"target": ["A"]} maps target to
                // the MapOb labelled "A"; an empty collection makes next() throw
                // NoSuchElementException.
                String name = (String) ((Collection) val).iterator().next();
                Instance obj = findForSlotValue("MapOb", "label", name);
                if (obj == null) {
                    // Passes null as the instance name and sets the label right after, so a later
                    // lookup by that label finds the new instance.
                    obj = KB.kb.createInstance(null, KB.kb.getCls("MapOb"));

                    obj.setOwnSlotValue(KB.kb.getSlot("label"), name);
                }
                // The caller's map is changed in place, and the same map is returned.
                params.put(key, obj);
            }
        }
        return params;
    }

    /**
     * Builds the map shape that collectionsToInstances reads. A value pair for variable x with
     * value "5" gives {"x": "5"}, and an object pair for y whose object is labelled "A" gives
     * {"y": ["A"]}. Pairs of any other type are skipped, and null is returned when the rule base,
     * scenario or context is missing.
     */
    public static Map scenarioContext(String title) {
        if (ruleBaseInstance != null && workingMemory != null) {
            Instance sceninst = findForTitle("Scenario", title);
            if (sceninst != null) {
                Instance ctx = (Instance) sceninst.getOwnSlotValue(KB.s_context);
                if (ctx != null) {
                    Map map = new HashMap();
                    Collection<Instance> pairs = ctx.getOwnSlotValues(KB.s_pairs);
                    for (Instance pair : pairs) {
                        Instance var = (Instance) pair.getOwnSlotValue(KB.s_variable);
                        String vartit = (String) var.getOwnSlotValue(KB.s_title);
                        if (pair.getDirectType().equals(KB.c_ValuePair)) {
                            String value = (String) pair.getOwnSlotValue(KB.s_value);
                            map.put(vartit, value);
                        } else if (pair.getDirectType().equals(KB.c_ObjectPair)) {
                            Instance obj = (Instance) pair.getOwnSlotValue(KB.s_object);
                            String label = (String) obj.getOwnSlotValue(KB.kb.getSlot("label"));
                            Collection labcol = new ArrayList();
                            labcol.add(label);
                            map.put(vartit, labcol);
                        }
                    }
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Looks the script up by its title slot among instances of KB.c_Script; the first match in
     * collection order is used.
     */
    public static Object evaluateScript(String scriptInstTitle) throws Exception {

        Instance scriptInst = findForTitle(KB.c_Script.getName(), scriptInstTitle);
        return evaluateScript(scriptInst);
    }

    public static Object evaluateScript(
            Instance scriptInst) throws Exception {
        // The source slot text is evaluated as Groovy, and the script's last value is returned.
        String script = (String) scriptInst.getOwnSlotValue(KB.s_source);
        return evaluateGroovyScript(script);
    }

    /**
     * Each call gets a fresh binding with kb, prj, dro, rb and wm holding the current static
     * values, so a script run before createRuleBase sees null rb and wm. droTab must already be
     * set by setup, because its class loader is used to resolve the script's classes.
     */
    public static Object evaluateGroovyScript(String script) throws Exception {
        Binding binding = new Binding();
        binding.setVariable("kb", KB.kb);
        binding.setVariable("prj", project);
        binding.setVariable("dro", droTab);
        binding.setVariable("rb", ruleBase);
        binding.setVariable("wm", workingMemory);
        GroovyShell shell = new GroovyShell(droTab.getClass().getClassLoader(), binding);
        return shell.evaluate(script);
    }

    /**
     * CreatedEmitter feeds the package instance to a new PackageBuilder; the built package is
     * returned only when the builder reports no errors, and null otherwise.
     */
    public static org.drools.rule.Package createPackage(Instance pinst) throws Exception {
        Object title = pinst.getOwnSlotValue(KB.s_title);

        PackageBuilder pb = new PackageBuilder();
        CreatedEmitter ce = new CreatedEmitter(pinst);
        ce.addPackageToBuilder(pb);
        if (checkErrors(pb, title)) {
            return pb.getPackage();
        } else {
            return null;
        }
    }

    /**
     * Returns true when the builder has no errors. Otherwise it prints each error, its line
     * numbers and, for function errors, the function name, then returns false.
     */
    private static boolean checkErrors(PackageBuilder pb, Object title) {
        PackageBuilderErrors errors = pb.getErrors();
        if (!errors.isEmpty()) {
            DroolsError[] derr = errors.getErrors();
            for (int i = 0; i < derr.length; i++) {
                System.out.println("In package " + title + " error: " + derr[i].toString());
                int[] elines = derr[i].getLines();
                for (int j = 0; j < elines.length; j++) {
                    System.out.println("        Line: " + elines[j]);
                }
                if (derr[i] instanceof FunctionError) {
                    FunctionDescr fdesc = ((FunctionError) derr[i]).getFunctionDescr();
                    System.out.println(" function name: " + fdesc.getName());
                }
            }
            setStatus("Package errrors!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Works in two passes. All packages must compile before a new stateful session is made, and
     * only then are each package's globals created and set on that session. The result is false
     * when any package or global failed.
     */
    public static boolean createRuleBase(Collection<Instance> packages) throws Exception {
        ruleBase = RuleBaseFactory.newRuleBase();
        boolean ok = true;
        for (Iterator<Instance> iter = packages.iterator(); iter.hasNext();) {
            Instance pinst = iter.next();
            org.drools.rule.Package pkg = createPackage(pinst);
            if (pkg != null) {
                ruleBase.addPackage(pkg);
            } else {
                // Later packages are still compiled, so their errors are printed too.
                ok = false;
            }
        }
        if (ok) {
            workingMemory = ruleBase.newStatefulSession();
            for (Iterator<Instance> iter1 = packages.iterator(); iter1.hasNext();) {
                Instance pinst = iter1.next();
                Object ptitle = pinst.getOwnSlotValue(KB.s_title);
                Collection<Instance> globals = pinst.getOwnSlotValues(KB.s_globals);
                for (Iterator<Instance> iterator = globals.iterator(); iterator.hasNext();) {
                    Instance global = iterator.next();
                    Object title = global.getOwnSlotValue(KB.s_title);
                    Object clazz = global.getOwnSlotValue(KB.s_class);
                    Object value = global.getOwnSlotValue(KB.s_value);
                    Object val = null;
                    Class clas = null;
                    try {
                        // The class slot holds a fully qualified name; a global with class
                        // java.lang.Integer and value "5" becomes new Integer("5").
                        clas = Class.forName((String) clazz);
                    } catch (ClassNotFoundException cnfe) {
                        // clas stays null, so the class is reported as not found below
                    }
                    if (clas != null) {
                        // the global is built from its value via a String constructor, or else the value is a Groovy script
                        try {
                            Constructor constructor = clas.getConstructor(String.class);
                            // Only a public one-argument String constructor qualifies. An
                            // exception thrown by the constructor itself is not caught here and
                            // leaves createRuleBase.
                            val = constructor.newInstance(value);
                        } catch (NoSuchMethodException nsme) {
                            // Reached for classes such as java.util.ArrayList, which has no String
                            // constructor; the value must then be Groovy source, such as new
                            // ArrayList(), that yields the object.
                            val = evaluateGroovyScript((String) value);
                        }
                        if (val != null) {
                            workingMemory.setGlobal((String) title, val);
                        } else {
                            System.out.println("In Package " + ptitle + " global " + title +
                                    " value " + value + " not created!");
                            setStatus("Global error!");
                            ok = false;
                        }
                    } else {
                        System.out.println("\nIn Package " + ptitle + " global " + title +
                                " class " + clazz + " not found!");
                        setStatus("Global error!");
                        ok = false;
                    }
                }
            }
        }
        if (ok) {
            return true;
        } else {
            return false;
        }
    }

    // finds the first annotated instance that is in inss and whose annotation text is a prefix of text
    public static Instance findAnnotated(Collection<Instance> inss, String text) {
        // With inss null, an annotation on any instance can match; with text null, any annotation
        // text matches. The result is null only when both are null or nothing matches.
        if (inss == null && text == null) {
            return null;
        }
        SystemFrames sf = KB.kb.getSystemFrames();
        Cls acls = sf.getAnnotationCls();
        Slot tslot = sf.getAnnotationTextSlot();
        Slot islot = sf.getAnnotatedInstanceSlot();
        Collection<Instance> ainss = acls.getInstances();
        for (Iterator<Instance> iter = ainss.iterator(); iter.hasNext();) {
            Instance ainst = iter.next();
            Object txt = ainst.getOwnSlotValue(tslot);
            Object inst = ainst.getOwnSlotValue(islot);
            if ((inss == null || inss.contains(inst)) &&
                    (text == null || text.startsWith((String) txt))) {
                return (Instance) inst;
            }
        }
        return null;
    }

    /**
     * Uses the static working memory, which must already exist; a mapping failure stops the loop,
     * and instances inserted before it stay.
     */
    public static void assertClass(Cls cls) throws Exception {
        Collection<Instance> instances = cls.getInstances();
        for (Iterator<Instance> iter = instances.iterator(); iter.hasNext();) {
            workingMemory.insert(mapInstance(iter.next()));
        }
    }

    /**
     * Depends on ontopackage naming the package of the generated classes; a null mapping becomes
     * an exception so callers can report the failing instance.
     */
    public static ProtegeInstance mapInstance(Instance instance) throws Exception {
        ProtegeInstance pinst = (ProtegeInstance) OntoJava.map(instance, ontopackage, KB.kb);
        if (pinst == null) {
            throw new Exception("OntoJava Exception");
        }
        return pinst;
    }

    /**
     * Looks for the slot named "title", the same one used for scripts and scenarios.
     */
    public static Instance findForTitle(String clsname, String title) {
        return findForSlotValue(clsname, "title", title);
    }

    /**
     * With a null class name, the search covers every instance in the knowledge base. It returns
     * the first instance whose slot value equals slotvalue, or null when the slot does not exist
     * or nothing matches.
     */
    public static Instance findForSlotValue(String clsname, String slotname, Object slotvalue) {
        Collection<Instance> inss;
        if (clsname != null) {
            Cls cls = KB.kb.getCls(clsname);
            inss = cls.getInstances();
        } else {
            inss = KB.kb.getInstances();
        }
        Slot slot = KB.kb.getSlot(slotname);
        if (slot != null) {
            for (Iterator<Instance> iter = inss.iterator(); iter.hasNext();) {
                Instance inst = iter.next();
                Object val = inst.getOwnSlotValue(slot);
                if (val != null && val.equals(slotvalue)) {
                    return inst;
                }
            }
        }
        return null;
    }

    /**
     * Finds a tab of the current project view by its class name, so scripts can reach other tabs.
     */
    public static TabWidget getTab(String className) {
        ProjectManager pm = ProjectManager.getProjectManager();
        ProjectView pv = pm.getCurrentProjectView();
        return pv.getTabByClassName(className);
    }

    public static void printout(String message) {
        System.out.println(message);
    }

    /**
     * Shows the comment as a pale-yellow, italic, wrapped note above the component. With the
     * default 800 x 600 limit, a 900 x 400 panel is too wide and gets scrolled, while a 700 x 500
     * panel is shown as is. The callback always allows closing, and the result is true only for
     * OK.
     */
    public static boolean showModal(String title, Component comp, String comment) {
        JPanel panel = new JPanel(new BorderLayout());
        JTextArea jta = new JTextArea(comment);
        jta.setBackground(new Color(1.0f, 1.0f, 0.8f));
        Font font = jta.getFont();
        jta.setFont(new Font(font.getFontName(), Font.ITALIC, font.getSize()));
        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        panel.add(jta, BorderLayout.NORTH);
        panel.add(comp, BorderLayout.CENTER);
        panel.validate();
        Dimension size = panel.getPreferredSize();
        if (size.width > windowSize.width || size.height > windowSize.height) {
            JScrollPane jsp = new JScrollPane(panel);
            jsp.setPreferredSize(windowSize);
            comp = jsp;
        } else {
            comp = panel;
        }
        ModalDialog.CloseCallback callback = new ModalDialog.CloseCallback() {

            public boolean canClose(int result) {
                return true;
            }
        };
        int ret = ModalDialog.showDialog(null, comp, title,
                ModalDialog.MODE_OK_CANCEL, callback);
        if (ret == ModalDialog.OPTION_OK) {
            return true;
        } else {
            return false;
        }
    }

    public static Dimension getWindowSize() {
        return windowSize;
    }

    public static void setWindowSize(int width, int height) {
        windowSize = new Dimension(width, height);
    }

    public static DroolsTab getDroTab() {
        return droTab;
    }

    public static RuleBase getRuleBase() {
        return ruleBase;
    }

    public static Instance getRuleBaseInstance() {
        return ruleBaseInstance;
    }

    public static WorkingMemory getWorkingMemory() {
        return workingMemory;
    }

    /**
     * Standalone launcher: takes the project path from the first argument or from a file chooser,
     * loads the project, and opens it in a Protégé main frame only when loading reported no
     * errors.
     */
    public static void main(String[] args) throws Exception {
        String path = null;
        if (args.length < 1) {
            JFileChooser chooser = new JFileChooser(".");
            chooser.setDialogTitle("Open Protege Project");
            chooser.setFileFilter(new FileFilter() {

                // Directories are accepted so the user can browse; files need an extension that
                // lowercases to ".pprj", so "Model.PPRJ" is shown and a name without a dot is not.
                public boolean accept(File f) {
                    if (f != null) {

                        if (f.isDirectory()) {
                            return true;
                        }
                        String fname = f.getName();
                        int pind = fname.lastIndexOf('.');
                        if (pind < 0) {
                            return false;
                        }
                        return fname.substring(pind).toLowerCase().equals(".pprj");
                    }
                    return false;
                }

                public String getDescription() {
                    return ("*.pprj");
                }
            });
            int returnVal = chooser.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                path = chooser.getSelectedFile().getPath();
            }
        } else {

            // When the given file does not exist, path stays null and main returns after printing
            // it.
            System.out.println("INITIAL_PROJECT " + args[0]);
            File file = new File(args[0]);
            if (file.exists()) {
                path = file.getPath();
            }

        }
        System.out.println("Project path: " + path);
        if (path == null) {
            return;
        }
        Collection errors = new ArrayList();
        final Project prj = Project.loadProjectFromFile(path, errors);
        System.out.println("  load errors " + errors.size());
        if (errors.size() > 0) {
            for (Iterator iter = errors.iterator(); iter.hasNext();) {
                Object element = iter.next();
                System.out.println("  error: " + element);
            }
        } else {
            final ProjectManager projectManager = ProjectManager.getProjectManager();
            JFrame mainFrame = ComponentFactory.createMainFrame();
            // Protege's dialogs center on Application's main window, which only its own start sets.
            Field mainFrameField = Application.class.getDeclaredField("_mainFrame");
            mainFrameField.setAccessible(true);
            // The field is static, so null is passed as the target object.
            mainFrameField.set(null, mainFrame);
            mainFrame.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent event) {
                    projectManager.exitApplicationRequest();
                }
            });
            projectManager.setRootPane(mainFrame.getRootPane());
            projectManager.setCurrentProject(prj, false);
            mainFrame.pack();
            mainFrame.setVisible(true);
        }
    }

    public static String getOntopackage() {
        return ontopackage;
    }

    public static void setOntopackage(String ontopackage) {
        DroolsTab.ontopackage = ontopackage;
    }

    public static Map getParameters() {
        return parameters;
    }

    public static void setParameters(Map parameters) {
        DroolsTab.parameters = parameters;
    }

    /**
     * Builds the message window on first use. Categories 1, 2 and 3 wrap the message in blue,
     * yellow or red HTML, and any other value leaves it as is. The newest message goes to the top,
     * and a missing page map is stored as an empty map so the two models stay the same length.
     */
    public static void showESMessage(Object message, final Map<String, String> pageMap, int category) {
        if (advicesJFrame == null) {
            advicesJFrame = new JFrame("Expert System Messages");
            advicesJFrame.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent evt) {
                    // Closing disposes the frame and clears the reference, so the next message
                    // builds new, empty models and the earlier history is dropped.
                    advicesJFrame.dispose();
                    advicesJFrame = null;
                }
            });
            pages = new DefaultListModel();
            advices = new DefaultListModel();
            advicesJList = new JList(advices);
            advicesJList.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            advicesJList.setBackground(Color.BLACK);
            advicesJList.setForeground(Color.GREEN);

            // a click shows the page linked to the message, with "?" keys replaced by their values
            advicesJList.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    int index = advicesJList.locationToIndex(e.getPoint());
                    // The clicked row index is also valid in pages, because both models insert at
                    // index 0.
                    Map<String, String> map = (Map<String, String>) pages.get(index);
                    String urls = map.get("url");
                    if (urls != null) {
                        String text = "";
                        try {
                            // The URL's path is opened as a local file, so the url entry is
                            // expected to be a file URL. Lines are joined without separators, and
                            // a read failure only prints its trace and leaves the text as read so
                            // far.
                            URL url = new URL(urls);
                            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(url.getPath()), "UTF-8"));
                            while (br.ready()) {
                                text += br.readLine();
                            }
                            br.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Keys starting with "?" are placeholders: with {"?temp": "42"}, the text
                        // "Temp ?temp" becomes "Temp 42"; other keys such as "url" are left out.
                        Set keys = map.keySet();
                        for (Object key : keys) {
                            String value = map.get(key);
                            if (((String) key).startsWith("?") && value != null) {
                                text = text.replace((String) key, value);
                            }
                        }
                        // Swing renders the text as HTML when it starts with an html tag, so an
                        // HTML page file appears formatted.
                        JLabel lab = new JLabel(text);
                        JScrollPane jsp = new JScrollPane(lab);
                        JFrame jf = new JFrame("Detailed Message");
                        jf.getContentPane().add(jsp);
                        jf.pack();
                        jf.setVisible(true);
                    }
                }
            });

            JScrollPane ajsp = new JScrollPane(advicesJList);
            ajsp.setPreferredSize(new Dimension(800, 120));
            JButton clbut = new JButton("Clear");
            clbut.addActionListener(new ActionListener() {

                // Only the message list is cleared and the page maps stay, but new entries still
                // go to index 0 of both models, so every shown row keeps its matching page.
                public void actionPerformed(ActionEvent e) {
                    ((DefaultListModel) advicesJList.getModel()).clear();
                }
            });
            advicesJFrame.getContentPane().add(ajsp);
            advicesJFrame.getContentPane().add(clbut, BorderLayout.SOUTH);
            advicesJFrame.pack();
        }
        // The category only chooses a text colour.
        switch (category) {
            case 1:
                message = "<html><body color='#4444FF'>" + message + "</html></body>";
                break;
            case 2:
                message = "<html><body color='#FFFF00'>" + message + "</html></body>";
                break;
            case 3:
                message = "<html><body color='#FF4444'>" + message + "</html></body>";
                break;
            default:
                break;
        }
        advices.add(0, message);
        if (pageMap != null) {
            pages.add(0, pageMap);
        } else {
            pages.add(0, new HashMap());
        }
        advicesJFrame.setVisible(true);
        advicesJFrame.toFront();

    }

    /**
     * A drill-down viewer. Instances open in Protégé, strings in a text area, and collections,
     * maps and other objects in a key or field to value table. Null, numbers and the object shown
     * last, compared by identity, are ignored. Selecting a table row shows that row's value, with
     * its key as the window title.
     */
    public static void displayObject(Object obj, Object header) throws Exception {
        if (obj != null &&
                obj != displ_obj && !(obj instanceof Number)) {
            if (obj instanceof Instance) {
                ProjectManager.getProjectManager().getCurrentProject().show((Instance) obj);
            } else {
                String head;
                Object[][] data;
                Component comp;
                if (obj instanceof String) {
                    head = "String";
                    comp = new JTextArea((String) obj);
                    comp.setPreferredSize(new Dimension(400, 200));
                } else {
                    String col0;
                    if (obj instanceof Collection) {
                        Collection col = (Collection) obj;
                        data = new Object[col.size()][2];
                        int i = 0;
                        // Rows follow iteration order, so the list ["a", "b"] gives rows (0, "a")
                        // and (1, "b").
                        for (Object ob : col) {
                            data[i] = new Object[]{i, ob};
                            i++;
                        }
                        col0 = "index";
                        head = "Collection";
                    } else if (obj instanceof Map) {
                        Map map = (Map) obj;
                        data = new Object[map.size()][2];
                        int i = 0;
                        for (Object key : map.keySet()) {
                            data[i] = new Object[]{key, map.get(key)};
                            i++;
                        }
                        col0 = "key";
                        head = "Map";
                    } else {
                        Class cls = obj.getClass();
                        // getFields returns only public fields, including inherited ones, so an
                        // object with no public fields gives an empty table.
                        Field[] fields = cls.getFields();
                        data = new Object[fields.length][2];
                        for (int i = 0; i < fields.length; i++) {
                            data[i] = new Object[]{fields[i].getName(), fields[i].get(obj)};
                        }
                        col0 = "field";
                        head = "Object: " + cls.getName();
                    }

                    final JTable tab = new JTable(data, new String[]{col0, "value"});

                    // selecting a row opens the value of that row
                    tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                        public void valueChanged(ListSelectionEvent event) {
                            try {
                                int row = tab.getSelectedRow();
                                if (row >= 0) {
                                    // The key or field name of the row becomes the title of the
                                    // new window.
                                    displayObject(data[row][1], data[row][0]);
                                }
                            } catch (Exception ex) {
                                Logger.getLogger(WorkingMemoryInspector.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
                    comp = tab;
                    comp.setPreferredSize(new Dimension(400, 700));
                }
                // A caller's header wins over the type label, such as "Map" or "Object: " plus the
                // class name.
                JFrame f = new JFrame(header != null ? header.toString() : head);
                f.getContentPane().add(new JScrollPane(comp));
                f.pack();
                f.setLocationRelativeTo(Application.getMainWindow());
                f.setVisible(true);
                // Set only after a window opened for a non-Instance value, so showing an Instance
                // does not change it.
                displ_obj = obj;
            }
        }
    }

    /**
     * Each message is one line of the text area. The window is placed relative to the tab after it
     * is already visible.
     */
    public static void displayMessages(String title, Collection<String> messages) {
        JTextArea jta = new JTextArea();
        for (String string : messages) {
            jta.append(string + "\n");
        }
        JFrame f = new JFrame(title);
        JScrollPane jsp = new JScrollPane(jta);
        jsp.setPreferredSize(new Dimension(600, 800));
        f.getContentPane().add(jsp);
        f.pack();
        f.setVisible(true);
        f.setLocationRelativeTo(droTab);
    }

    /**
     * Overwrites the file, resolved against the working directory. A file that cannot be opened is
     * logged, and nothing is written.
     */
    public static void logMessages(String file, Collection<String> messages) {
        PrintWriter log = null;
        try {
            log = new PrintWriter(file);
            for (String string : messages) {
                log.println(string);
            }
            log.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DroolsTab.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (log != null) {
                log.close();
            }
        }
    }
}
