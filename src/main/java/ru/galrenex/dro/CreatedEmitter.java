/*
 * Writes a Drools rule file for one package instance that holds the package's ordinary rules plus
 * generated variants of each instance listed under KB.s_for_creation. Each entry of
 * KB.s_suffix_wslot_tslot names a suffix and two slot names. For every listed instance and every
 * such entry, emitCreatedRule reads the condition and action text from the named slots and writes
 * a rule whose title ends with the suffix. The prologue and the ordinary rules come from the
 * inherited DrlEmitter methods, and run sends the same output through the inherited pipe so the
 * builder path can consume it.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.Project;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CreatedEmitter extends DrlEmitter {
		
	public CreatedEmitter(Instance packInst) {
		super(packInst);
	}
	
	@SuppressWarnings("unchecked")
	public void createAndEmitRules(Writer writer) throws IOException {
		
		emitPrologue(writer);
		
		/*
		 * calculate pairs suffix_wslot_tslot
		 */
		
		Collection<String> suffixWslotTslots = 
			packInst.getOwnSlotValues(KB.s_suffix_wslot_tslot);
		
		// Each entry is split on whitespace into three tokens, so "a whenA thenA" gives suffix a,
		// when-slot whenA and then-slot thenA; an entry with fewer than three tokens makes
		// nextToken throw NoSuchElementException.
		String[] suffixes = new String[suffixWslotTslots.size()];
		String[] wslots = new String[suffixWslotTslots.size()];
		String[] tslots = new String[suffixWslotTslots.size()];
		
		int i = 0;
		Iterator<String> iter = suffixWslotTslots.iterator();
		while (iter.hasNext()) {
			String swt = iter.next();
			StringTokenizer st = new StringTokenizer(swt);
			suffixes[i] = st.nextToken();
			wslots[i] = st.nextToken();
			tslots[i] = st.nextToken();
			i++;
		}
		
		/*
		 * choose for creations
		 */
		
		Collection<Instance> forCreations = 
			packInst.getOwnSlotValues(KB.s_for_creation);
		
		Iterator<Instance> creationIter = forCreations.iterator();
		while (creationIter.hasNext()) {
			Instance creation = creationIter.next();
			// Each listed instance yields one rule per triple, and the triples are used in the
			// slot's iteration order.
			for (int j = 0; j < tslots.length; j++) {
				emitCreatedRule(creation, writer, suffixes[j], wslots[j], tslots[j]);
			}
		}
		
		Collection<Instance> rules = 
			packInst.getOwnSlotValues(KB.s_rules);
		
		Iterator<Instance> ruleIter = rules.iterator();
		while (ruleIter.hasNext()) {
			Instance rule = ruleIter.next();
			emitRule(rule, writer);
		}
	
		writer.close();
		
	}
	
	public void createAndEmitRules(String path) throws IOException {
		Writer writer  = new FileWriter(path);
		try {
			createAndEmitRules(writer);
		} finally {
			writer.close();
		}
	}
	
	public void emitCreatedRule(Instance rule, Writer writer, String suffix, String wslot, String tslot) throws IOException {
		
		// The title is preferred as the rule name, with the name slot as fallback; the dialect
		// defaults to java when unset.
		Object ruleName = rule.getOwnSlotValue(KB.s_title);
		if (ruleName == null) {
			ruleName = rule.getOwnSlotValue(KB.s_name);
		}
		Object dialect = rule.getOwnSlotValue(KB.s_dialect);
		if (dialect == null) dialect = "java";
	
		// The when and then slots are looked up by the names taken from the triple, so each name
		// must match a slot in the knowledge base.
		Object whenPart = rule.getOwnSlotValue(KB.kb.getSlot(wslot));
		Object thenPart = rule.getOwnSlotValue(KB.kb.getSlot(tslot));
		
		// A rule is written only when name, condition and action are all present; otherwise
		// nothing is emitted for this triple.
		if (ruleName != null && whenPart != null && thenPart != null) {
			writer.write("rule \"" + ruleName + "-" + suffix + "\"\n\t");
			writer.write("dialect \"" + dialect + "\"\n\t");
			writer.write("when\n" + whenPart + "\n\t");
			writer.write("then\n" + thenPart + "\n");
			writer.write("end\n\n");
		}
	}
	
	/**
	 * для запуска в отдельной нити
	 */
	@Override
	public void run() {
		try {
			// Overrides the inherited thread body so that the piped output includes the generated
			// rules.
			createAndEmitRules(this.pipw);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: java -cp .. ru.galrenex.dro.CreatedEmitter <path-to-project> <package> <path-to-drl-file>");
			return;
		}
		Collection errors = new ArrayList();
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
	
		Collection pkgInsts = KB.c_Package.getInstances();
		for(Iterator iter = pkgInsts.iterator(); iter.hasNext() ;) {
			Instance pk = (Instance) iter.next();
			Object pkgName = pk.getOwnSlotValue(KB.s_title);
			if (args[1].equals(pkgName)) {
				CreatedEmitter ce = new CreatedEmitter(pk);
				ce.createAndEmitRules(args[2]);
				System.out.println(args[1] + " emmited to " + args[2]);
				return;
			}
		}
		System.out.println("Instance not found " + args[1]);
	}

}
