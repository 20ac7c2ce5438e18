/*
 * Turns a package instance from a Protégé knowledge base into Drools rule-language text, either
 * written to a file or streamed straight into a Drools PackageBuilder. emitRules writes the
 * prologue (package, expander, imports, globals, functions) followed by one block per rule
 * instance, and emitRule maps each rule slot to the matching attribute. addPackageToBuilder
 * connects a pipe and starts this object as a thread whose run feeds emitRules into it. The
 * builder then reads the other end on the calling thread, and optional DSL text is streamed the
 * same way.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.Project;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.drools.compiler.PackageBuilder;

public class DrlEmitter implements Runnable {
	
	Instance packInst;
	
	PipedWriter pipw;
	PipedReader pipr;
	
	/**
	 * Source text of the package's DSL instance, or null when the package has none; it decides
	 * which builder call addPackageToBuilder makes.
	 */
	String dsl;
	
	PipedWriter pipw_dsl;
	PipedReader pipr_dsl;
	
	public DrlEmitter(Instance packInst) {
		this.packInst = packInst;
		Instance dslins = (Instance)packInst.getOwnSlotValue(KB.s_dsl);
		if (dslins != null) {
			dsl = (String)dslins.getOwnSlotValue(KB.s_source);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void emitPrologue(Writer writer) throws IOException {
		
		Object pkg = packInst.getOwnSlotValue(KB.s_title);
		writer.write("package " + pkg + "\n\n");
	
		Object exp = packInst.getOwnSlotValue(KB.s_expander);
		if (exp  != null) 
			writer.write("expander " + exp + "\n\n");
		
		Collection<String> imps = packInst.getOwnSlotValues(KB.s_imports);
		Iterator<String> iter = imps.iterator();
		while (iter.hasNext()) {
			Object imp = iter.next();
			writer.write("import " + imp + "\n");
		}
		Collection<Instance> globals = packInst.getOwnSlotValues(KB.s_globals);
		// A blank line precedes the globals only when there is at least one; a global missing its
		// title or class is skipped.
		if (! globals.isEmpty()) writer.write("\n");
		Iterator<Instance> globalIter = globals.iterator();
		while (globalIter.hasNext()) {
			Instance glb = globalIter.next();
			Object title = glb.getOwnSlotValue(KB.s_title)	;
			Object clazz = glb.getOwnSlotValue(KB.s_class)	;
			if (title != null && clazz != null) {
				writer.write("global " + clazz + " " + title + "\n");
			}
		}
		
		Collection<Instance> functions = packInst.getOwnSlotValues(KB.s_functions);
		if (! functions.isEmpty()) writer.write("\n");
		Iterator<Instance> functionIter = functions.iterator();
		while(functionIter.hasNext()) {
			Instance fun = functionIter.next();
			String title = (String) fun.getOwnSlotValue(KB.s_title);
			String parms = (String) fun.getOwnSlotValue(KB.s_params);
			String source = (String) fun.getOwnSlotValue(KB.s_source);
			String returnType = (String) fun.getOwnSlotValue(KB.s_return_type);
			if (title != null && parms != null && source != null && returnType != null) {
				// Parameters and body are wrapped when not already bracketed: "int a" becomes "(
				// int a )" and "return a;" becomes "{ return a; }".
				if (! parms.startsWith("(")) {
					parms = "( " + parms + " )";
				}
				if (! source.startsWith("{")) {
					source = "{ " + source + " }";
				}
				writer.write("function " + returnType + " " + title + parms + "\n" + source + "\n\n");
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public void emitRules(Writer writer) throws IOException {
		
		emitPrologue(writer);
		Collection<Instance> rules = packInst.getOwnSlotValues(KB.s_rules);
		Iterator<Instance> iter = rules.iterator();
		while (iter.hasNext()) {
			Instance rule = iter.next();
			emitRule(rule, writer);
		}
		
		// Closing the writer ends the stream, which a piped reader needs in order to stop reading.
		writer.close();
		
	}
	
	public void emitRules(String path) throws IOException {
		Writer writer  = new FileWriter(path);
		try {
			emitRules(writer);
		} finally {
			writer.close();
		}
	}
	
	public void emitRule(Instance rule, Writer writer) throws IOException {
		
		Object ruleName = rule.getOwnSlotValue(KB.s_title);
		// Each attribute is written only when its slot has a value; group, date and dialect values
		// are quoted, while salience, no-loop, auto-focus and duration are not.
		writer.write("rule \"" + ruleName + "\"\n\t");
		
		Object salience = rule.getOwnSlotValue(KB.s_salience);
		if (salience != null) {
			writer.write("salience " + salience + "\n\t");
		}
	
		Object noLoop = rule.getOwnSlotValue(KB.s_no_loop);
		if (noLoop != null) {
			writer.write("no-loop " + noLoop + "\n\t");
		}
		
		Object autoFocus = rule.getOwnSlotValue(KB.s_auto_focus);
		if (autoFocus != null) {
			writer.write("auto-focus " + autoFocus + "\n\t");
		}
		
		Object agendaGroup = rule.getOwnSlotValue(KB.s_agenda_group);
		if (agendaGroup != null) {
			writer.write("agenda-group \"" + agendaGroup + "\"\n\t");
		}
		
		Object activationGroup = rule.getOwnSlotValue(KB.s_activation_group);
		if (activationGroup != null) {
			writer.write("activation-group \"" + activationGroup + "\"\n\t");
		}
		
		Object dateEffective = rule.getOwnSlotValue(KB.s_date_effective);
		if (dateEffective != null) {
			writer.write("date-effective \"" + dateEffective + "\"\n\t");
		}
		
		Object dateExpires = rule.getOwnSlotValue(KB.s_date_expires);
		if (dateExpires != null) {
			writer.write("date-expires \"" + dateExpires + "\"\n\t");
		}
	
		Object dialect = rule.getOwnSlotValue(KB.s_dialect);
		if (dialect != null) {
			writer.write("dialect \"" + dialect + "\"\n\t");
		}
		
		Object duration = rule.getOwnSlotValue(KB.s_duration);
		if (duration != null) {
			writer.write("duration " + duration + "\n\t");
		}
		
		Object whenPart = rule.getOwnSlotValue(KB.s_when);
		if (whenPart != null) {
			writer.write("when\n" + whenPart + "\n\t");
		}
		
		Object thenPart = rule.getOwnSlotValue(KB.s_then);
		if (thenPart != null) {
			writer.write("then\n" + thenPart + "\n");
		}
		
		writer.write("end\n\n");
	}
	
	public void addPackageToBuilder(PackageBuilder builder) throws Exception {
		// A new pipe is made per call, and writing happens on another thread because a piped
		// writer blocks once the buffer fills, until the reader on the calling thread drains it.
		pipw = new PipedWriter();
		pipr = new PipedReader(pipw);
		if (dsl == null) {
			new Thread(this).start();
			builder.addPackageFromDrl(pipr);
		} else {
			pipw_dsl = new PipedWriter();
			pipr_dsl = new PipedReader(pipw_dsl);
			// Streams the DSL text into its own pipe and closes it so the builder sees its end.
			Thread dslThread = new Thread() {
				public void run() {
					try {
						pipw_dsl.write(dsl);
						pipw_dsl.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				}
			};
			dslThread.start();
			// Both writers are started before addPackageFromDrl, since that call blocks while
			// reading from the pipes.
			new Thread(this).start();
			builder.addPackageFromDrl(pipr,pipr_dsl);
		}
	}
	
	/**
	 * для запуска в отдельной нити
	 */
	@Override
	public void run() {
		try {
			// Writes the full package text into the pipe created by addPackageToBuilder, so the
			// thread must start only after that call has set pipw.
			emitRules(this.pipw);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: java -cp .. ru.galrenex.dro.DrlEmitter <path-to-project> <package> <path-to-drl-file>");
			return;
		}
		Collection errors = new ArrayList();
		// Load errors are printed and stop the run before the knowledge base is set.
		Project prj = Project.loadProjectFromFile(args[0], errors);
		System.out.println("load errors " + errors.size());
		if (errors.size() > 0) {
			for(Iterator iter = errors.iterator(); iter.hasNext() ;) {
					Object element =  iter.next();
					System.out.println("error: " + element);
			}
			return;
		}
		KB.setKb(prj.getKnowledgeBase());
	
		// The first package whose title equals the second argument is written to the path given as
		// the third argument.
		Collection pkgInsts = KB.c_Package.getInstances();
		for(Iterator iter = pkgInsts.iterator(); iter.hasNext() ;) {
			Instance pk = (Instance) iter.next();
			Object pkgName = pk.getOwnSlotValue(KB.s_title);
			if (args[1].equals(pkgName)) {
				DrlEmitter de = new DrlEmitter(pk);
				de.emitRules(args[2]);
				System.out.println(args[1] + " emmited to " + args[2]);
				return;
			}
		}
		System.out.println("Instance not found " + args[1]);
	}

}
