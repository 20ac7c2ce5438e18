/*
 * Exercises the Drools tab on the shipped example project through Example's helpers. Each test
 * runs on the event thread and uses the one cached tab; many tests build a fresh rule base and
 * session, drive a button method or a static call, and then check the status label, the knowledge
 * base or the working memory. A dialog answer is queued before the call that opens the dialog,
 * because the helper thread presses it while that call waits. Tests that add or change instances
 * undo this in finally blocks or at their end, because the tab and knowledge base are shared by
 * all tests.
 */
package ru.galrenex.dro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.galrenex.dro.Example.*;

import edu.stanford.smi.protege.model.Instance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.drools.WorkingMemory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The Drools tab's buttons and the static calls of rules and scripts, on the shipped example. */
public class DroolsTabTest {

    /**
     * The rule runs each test inside invokeAndWait, so a modal dialog opened by the tab holds the
     * test until the answering thread closes it.
     */
    @Rule
    public TestRule onEventThread = ON_EVENT_THREAD;

    @Test
    public void compileOntologyWritesTheClassesAndTheLog() throws Exception {
        tab().compileOntology();
        // The status names the output folder, with the onto package as a subfolder of target/onto;
        // Employee.class there shows that the compiler ran, and the compilation log mentions
        // onto.Scenario.
        assertEquals("Compiled near 4 classes into target/onto/onto", status());
        assertTrue(new File("target/onto/onto/Employee.class").exists());
        assertTrue(new String(Files.readAllBytes(new File("compilation.log").toPath())).contains("onto.Scenario"));
    }

    @Test
    public void createRuleBaseSetsTheGlobalsOnANewSession() throws Exception {
        WorkingMemory wm = ruleBase();
        assertEquals("Rule Base created.", status());
        // A new session starts with adultAge at 18 and adults as an empty list, so later tests can
        // see what the rules add to it.
        assertEquals(18, wm.getGlobal("adultAge"));
        assertEquals(new ArrayList<Object>(), wm.getGlobal("adults"));
        assertNotNull(DroolsTab.getRuleBase().getPackage("example").getRule("Minor-warn"));
    }

    @Test
    public void aPackageThatDoesNotCompileFailsTheRuleBase() throws Exception {
        tab();
        // A rule whose condition names an unknown class makes createRuleBase return false; the
        // finally block deletes both instances so later tests do not see the broken package.
        Instance rule = KB.kb.createInstance(null, KB.c_Rule);
        rule.setOwnSlotValue(KB.s_title, "broken");
        rule.setOwnSlotValue(KB.s_when, "p : NoSuchClass( )");
        rule.setOwnSlotValue(KB.s_then, "");
        Instance pkg = KB.kb.createInstance(null, KB.c_Package);
        pkg.setOwnSlotValue(KB.s_title, "broken");
        pkg.setOwnSlotValue(KB.s_rules, rule);
        try {
            assertFalse(DroolsTab.createRuleBase(Collections.singletonList(pkg)));
        } finally {
            KB.kb.deleteInstance(pkg);
            KB.kb.deleteInstance(rule);
        }
    }

    @Test
    public void changeRuleBaseBuildsTheDslExample() throws Exception {
        // The chooser is modal, so the answer must already be waiting when changeRuleBase opens
        // it.
        answer("OK", "DSL example");
        tab().changeRuleBase();
        try {
            assertEquals("DSL example", DroolsTab.getRuleBaseInstance().getName());
            // the new form is laid out on the tab at once, not at the next layout of the window
            Component form = ((BorderLayout) tab().getLayout()).getLayoutComponent(BorderLayout.CENTER);
            assertTrue(form.getWidth() > 0);
            ruleBase();
            assertEquals("Rule Base created.", status());
            assertNotNull(DroolsTab.getRuleBase().getPackage("dslrules").getRule("Over thirty"));
        } finally {
            // Switching back to Example lets the tests that follow build the shipped rule base.
            answer("OK", "Example");
            tab().changeRuleBase();
        }
    }

    @Test
    public void evaluateScriptsRunsTheSelectedScript() throws Exception {
        WorkingMemory wm = ruleBase();
        // Evaluating the selected Start scenario script leaves one fact, and that fact's Protege
        // instance is Check.
        select(KB.s_scripts, instance("Start scenario"));
        tab().evaluateScripts();
        assertEquals("1 scripts evaluated.", status());
        assertEquals(instance("Check"), ((ProtegeInstance) facts(wm).get(0)).getInstance());
    }

    @Test
    public void aScenarioCarriesItsContextAsAMap() throws Exception {
        WorkingMemory wm = ruleBase();
        DroolsTab.evaluateScript("Start scenario");
        Map ctx = ((ProtegeInstance) facts(wm).get(0)).getCtxmap();
        // The context map keeps limit as the string 18 rather than a number, and who as the map
        // Alice instance.
        assertEquals("18", ctx.get("limit"));
        assertEquals(instance("map Alice"), ctx.get("who"));
    }

    @Test
    public void aMapObIsMadeOnceAndThenReused() throws Exception {
        ruleBase();
        // Two equal context maps start Check, yet only one MapOb instance is added, and both maps
        // end up holding that same instance under who; the test deletes it at the end.
        int before = KB.kb.getCls("MapOb").getInstanceCount();
        Map first = new HashMap(Collections.singletonMap("who", Arrays.asList("Zoe")));
        Map second = new HashMap(Collections.singletonMap("who", Arrays.asList("Zoe")));
        DroolsTab.startScenario("Check", first);
        DroolsTab.startScenario("Check", second);
        assertEquals(before + 1, KB.kb.getCls("MapOb").getInstanceCount());
        assertSame(first.get("who"), second.get("who"));
        KB.kb.deleteInstance((Instance) first.get("who"));
    }

    @Test
    public void assertedFactsFireTheRules() throws Exception {
        WorkingMemory wm = ruleBase();
        select(KB.s_assert_instances, instance("Alice"));
        tab().assertInstances();
        select(KB.s_assert_strings, "hello");
        tab().assertStrings();
        // Alice and the string make two facts before firing; firing adds Alice to adults, and
        // asserting the Person class brings the count to five.
        assertEquals(2, facts(wm).size());
        assertTrue(facts(wm).contains("hello"));
        tab().fireAllRules();
        assertEquals("All rules fired.", status());
        assertEquals(Arrays.asList("Alice"), wm.getGlobal("adults"));
        select(KB.s_assert_classes, KB.kb.getCls("Person"));
        tab().assertClasses();
        assertEquals(5, facts(wm).size());
    }

    @Test
    public void clearWorkingMemoryRetractsOnlyAfterConfirming() throws Exception {
        WorkingMemory wm = ruleBase();
        wm.insert("fact");
        // Answering No leaves the fact in place; Yes retracts it, and the status reports how many
        // facts were retracted.
        answer("No");
        tab().clearWorkingMemory();
        assertEquals(1, facts(wm).size());
        answer("Yes");
        tab().clearWorkingMemory();
        assertEquals(0, facts(wm).size());
        assertEquals("Retracted: 1", status());
    }

    @Test
    public void loadPackagesParsesThePickedPackagesFile() throws Exception {
        tab();
        // The picked package's file is parsed into its rules slot; the finally block empties its
        // rules, functions and imports slots so other tests see the package as shipped.
        Instance loaded = instance("loaded");
        answer("OK", "loaded");
        tab().loadPackages();
        try {
            assertEquals("Packages loaded.", status());
            assertEquals("Senior", ((Instance) loaded.getOwnSlotValue(KB.s_rules)).getOwnSlotValue(KB.s_title));
            ruleBase();
            assertNotNull(DroolsTab.getRuleBase().getPackage("loaded").getRule("Senior"));
        } finally {
            loaded.setOwnSlotValues(KB.s_rules, Collections.emptyList());
            loaded.setOwnSlotValues(KB.s_functions, Collections.emptyList());
            loaded.setOwnSlotValues(KB.s_imports, Collections.emptyList());
        }
    }

    @Test
    public void loadPackagesCountsTheErrorsOfABrokenFile() throws Exception {
        tab();
        File drl = File.createTempFile("broken", ".drl");
        // The rule stops after its condition, with no then or end, and the status counts two parse
        // errors for the file.
        Files.write(drl.toPath(), "package broken\nrule \"cut\"\n    when\n        p : Person( )\n".getBytes());
        Instance pkg = KB.kb.createInstance("broken file", KB.c_Package);
        pkg.setOwnSlotValue(KB.s_path, drl.getPath());
        answer("OK", "broken file");
        tab().loadPackages();
        // The package is deleted before the assertion, so a failed check still leaves the project
        // as it was.
        KB.kb.deleteInstance(pkg);
        assertEquals("Loading package from " + drl.getPath() + " eroors 2", status());
    }

    @Test
    public void savePackagesWritesTheCreatedRulesFirst() throws Exception {
        answer("OK", "example");
        tab().savePackages();
        assertEquals("Packages saved", status());
        // Saving example writes target/example.drl, where the created rule Minor-check comes
        // before Adult and the greeting function is written with spaced parentheses.
        String drl = new String(Files.readAllBytes(new File("target/example.drl").toPath()));
        assertTrue(drl.indexOf("rule \"Minor-check\"") < drl.indexOf("rule \"Adult\""));
        assertTrue(drl.contains("function String greeting( String name )"));
    }

    @Test
    public void findAnnotatedMatchesAnnotationsThatStartTheText() throws Exception {
        tab();
        Instance example = instance("Example");
        // An annotation matches when the given text starts with it, so the longer text finds
        // Example and the shorter The example finds nothing; a null text picks Example from the
        // rule bases but nothing from DSL example alone.
        assertEquals(example, DroolsTab.findAnnotated(null, "The example rule base, shipped"));
        assertEquals(example, DroolsTab.findAnnotated(KB.c_RuleBase.getInstances(), null));
        assertNull(DroolsTab.findAnnotated(KB.c_RuleBase.getInstances(), "The example"));
        assertNull(DroolsTab.findAnnotated(Collections.singletonList(instance("DSL example")), null));
        assertNull(DroolsTab.findAnnotated(null, null));
    }

    @Test
    public void findForSlotValueNeedsAnEqualValueOfTheSameType() throws Exception {
        tab();
        // An age of 70 finds Bob as an Integer but not as the string 70; a null class name still
        // finds map Alice by label, and an unknown slot gives null.
        assertEquals(instance("Bob"), DroolsTab.findForSlotValue("Person", "age", 70));
        assertNull(DroolsTab.findForSlotValue("Person", "age", "70"));
        assertEquals(instance("map Alice"), DroolsTab.findForSlotValue(null, "label", "Alice"));
        assertNull(DroolsTab.findForSlotValue("Person", "no such slot", "Alice"));
    }

    @Test
    public void expertSystemMessagesAreColouredAndCleared() throws Exception {
        tab();
        DroolsTab.showESMessage("plain", null, 0);
        // The level-3 message is wrapped in HTML in red and is listed above the plain one, so the
        // newest message is first; Clear then empties the list.
        DroolsTab.showESMessage("alarm", null, 3);
        JList list = find(frame("Expert System Messages"), JList.class).get(0);
        assertEquals("<html><body color='#FF4444'>alarm</html></body>", list.getModel().getElementAt(0));
        assertEquals("plain", list.getModel().getElementAt(1));
        for (JButton button : find(frame("Expert System Messages"), JButton.class)) {
            if ("Clear".equals(button.getText())) {
                button.doClick();
            }
        }
        assertEquals(0, list.getModel().getSize());
    }

    @Test
    public void displayObjectOpensNestedValuesFromItsRows() throws Exception {
        tab();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("list", Arrays.asList("a", "b", "c"));
        // Selecting the map's only row opens a frame titled with its key, list; selecting row 1 of
        // that list opens a frame titled 1 whose text is b.
        DroolsTab.displayObject(map, "A map");
        JTable table = find(frame("A map"), JTable.class).get(0);
        assertEquals(1, table.getRowCount());
        table.setRowSelectionInterval(0, 0);
        JTable list = find(frame("list"), JTable.class).get(0);
        assertEquals(3, list.getRowCount());
        list.setRowSelectionInterval(1, 1);
        assertEquals("b", find(frame("1"), JTextArea.class).get(0).getText());
    }

    @Test
    public void contextUpdateWritesTheFieldsBackOnlyOnOk() throws Exception {
        tab();
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put("count", 5);
        map.put("person", instance("Alice"));
        // Cancel keeps the Integer 5; OK writes the edited text back, so count becomes the string
        // 5 while the Alice instance comes back unchanged.
        answer("Cancel");
        Context.update(map, "Values", "Edit the values");
        assertEquals(5, map.get("count"));
        answer("OK");
        Context.update(map, "Values", "Edit the values");
        assertEquals("5", map.get("count"));
        assertEquals(instance("Alice"), map.get("person"));
    }
}
