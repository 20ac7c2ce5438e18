/*
 * Runs the command-line parser and emitters against the shipped project and checks what they
 * write. The parser works on copies of the project files in a temporary folder, and the emitters
 * write to temporary files. Two more tests call DrlParser and DrlEmitter directly: one on input
 * with comments, quotes and brackets, one on a package built in memory. load points KB at each
 * project it opens, because the class and slot handles used in the assertions come from KB.
 */
package ru.galrenex.dro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.KnowledgeBase;
import edu.stanford.smi.protege.model.Project;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line tools, DrlParser's lexer and DrlEmitter's prologue. */
public class ToolsTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so copies and outputs do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static KnowledgeBase load(String path) {
        // Load errors go to a list that is thrown away, so a broken project shows up only as
        // failing assertions later.
        KnowledgeBase kb = Project.loadProjectFromFile(path, new ArrayList()).getKnowledgeBase();
        KB.setKb(kb);
        return kb;
    }

    static Instance packageTitled(KnowledgeBase kb, String title, int rules) {
        for (Object o : kb.getCls("Package").getInstances()) {
            Instance p = (Instance) o;
            // A title alone may match several packages, so the rule count tells them apart; null
            // means none matched.
            if (title.equals(p.getOwnSlotValue(KB.s_title)) && p.getOwnSlotValues(KB.s_rules).size() == rules) {
                return p;
            }
        }
        return null;
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void drlParserSavesTheParsedPackageIntoTheProject() throws Exception {
        // The parser saves into the project it opens, so it runs on copies of the three project
        // files and leaves kb unchanged.
        for (String name : new String[] {"dro.pprj", "dro.pont", "dro.pins"}) {
            Files.copy(new File("kb", name).toPath(), new File(tmp.getRoot(), name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        String project = new File(tmp.getRoot(), "dro.pprj").getPath();
        DrlParser.main(new String[] {project, "kb/loaded.drl"});
        Instance loaded = packageTitled(load(project), "loaded", 1);
        Instance rule = (Instance) loaded.getOwnSlotValue(KB.s_rules);
        assertEquals("Senior", rule.getOwnSlotValue(KB.s_title));
        // Salience and no-loop come back typed, as the Integer 5 and Boolean true.
        assertEquals(5, rule.getOwnSlotValue(KB.s_salience));
        assertEquals(Boolean.TRUE, rule.getOwnSlotValue(KB.s_no_loop));
    }

    @Test
    public void drlEmitterWritesThePackagesRules() throws Exception {
        File out = tmp.newFile();
        DrlEmitter.main(new String[] {"kb/dro.pprj", "example", out.getPath()});
        String drl = read(out);
        assertTrue(drl.startsWith("package example\n"));
        assertTrue(drl.contains("rule \"Adult\"\n\tsalience 10\n\twhen\n"));
        // The Adult rule carries salience 10 before its when, and Minor-check is left out of this
        // emitter's output.
        assertFalse(drl.contains("Minor-check"));
    }

    @Test
    public void createdEmitterWritesTheCreatedRulesFirst() throws Exception {
        File out = tmp.newFile();
        CreatedEmitter.main(new String[] {"kb/dro.pprj", "example", out.getPath()});
        String drl = read(out);
        // CreatedEmitter writes Minor-check with a java dialect line and its condition, and puts
        // Minor-warn before Adult.
        assertTrue(drl.contains("rule \"Minor-check\"\n\tdialect \"java\"\n\twhen\n    p : Person( age < adultAge )"));
        assertTrue(drl.indexOf("rule \"Minor-warn\"") < drl.indexOf("rule \"Adult\""));
    }

    @Test
    public void theLexerSkipsHashLinesAndSplitsQuotesAndBrackets() throws Exception {
        KnowledgeBase kb = load("kb/dro.pprj");
        DrlParser dp = new DrlParser(kb);
        File drl = tmp.newFile();
        Files.write(drl.toPath(), ("# package hidden\npackage lexed;\nimport java.util.List;\n"
                + "function int sum(int a, int b) {\n  if (a > b) { return a; }\n  return a+b;\n}\n"
                + "rule \"two words\"\n  salience 3\n  when\n# a comment\n    p : Person(age>1)\n  then\n"
                + "    p.append(\"the end\");\nend\n").getBytes());
        dp.parse(drl.getPath());
        assertEquals(new ArrayList(), dp.getErrors());
        Instance pkg = dp.getPackInst();
        // The hash lines are dropped, the import keeps its semicolon, parameters and function body
        // keep their inner line breaks with a trailing newline, and the when and then parts keep
        // the text between their keywords.
        assertEquals("lexed", pkg.getOwnSlotValue(KB.s_title));
        assertEquals("java.util.List;", pkg.getOwnSlotValue(KB.s_imports));
        Instance fun = (Instance) pkg.getOwnSlotValue(KB.s_functions);
        assertEquals("sum", fun.getOwnSlotValue(KB.s_title));
        assertEquals("int a, int b\n", fun.getOwnSlotValue(KB.s_params));
        assertEquals("\n  if (a > b) { return a; }\n  return a+b;\n\n", fun.getOwnSlotValue(KB.s_source));
        Instance rule = (Instance) pkg.getOwnSlotValue(KB.s_rules);
        assertEquals("two words", rule.getOwnSlotValue(KB.s_title));
        assertEquals(3, rule.getOwnSlotValue(KB.s_salience));
        assertEquals("\n    p : Person(age>1)\n  \n", rule.getOwnSlotValue(KB.s_when));
        assertEquals("\n    p.append(\"the end\");\n\n", rule.getOwnSlotValue(KB.s_then));
    }

    @Test
    public void thePrologueSkipsIncompletePartsAndWrapsBareOnes() throws Exception {
        KnowledgeBase kb = load("kb/dro.pprj");
        Instance pkg = kb.createInstance(null, KB.c_Package);
        pkg.setOwnSlotValue(KB.s_title, "pro");
        Instance untyped = kb.createInstance(null, KB.c_Global);
        untyped.setOwnSlotValue(KB.s_title, "untyped");
        pkg.setOwnSlotValue(KB.s_globals, untyped);
        Instance bare = function(kb, "bare", "int a", "return a;", "int");
        Instance wrapped = function(kb, "wrapped", "(int a)", "{ return a; }", "int");
        Instance noType = function(kb, "noType", "int a", "return a;", null);
        pkg.setOwnSlotValues(KB.s_functions, java.util.Arrays.asList(bare, wrapped, noType));
        StringWriter out = new StringWriter();
        new DrlEmitter(pkg).emitPrologue(out);
        // The untyped global writes no declaration, and noType is left out for lacking a return
        // type; bare parameters and body get parentheses and braces, while wrapped ones are kept
        // as written.
        assertEquals("package pro\n\n\n\nfunction int bare( int a )\n{ return a; }\n\n"
                + "function int wrapped(int a)\n{ return a; }\n\n", out.toString());
    }

    /**
     * Builds a Function instance with the title, parameters, source and return type that the
     * prologue reads.
     */
    static Instance function(KnowledgeBase kb, String title, String params, String source, String type) {
        Instance fun = kb.createInstance(null, KB.c_Function);
        fun.setOwnSlotValue(KB.s_title, title);
        fun.setOwnSlotValue(KB.s_params, params);
        fun.setOwnSlotValue(KB.s_source, source);
        fun.setOwnSlotValue(KB.s_return_type, type);
        return fun;
    }
}
