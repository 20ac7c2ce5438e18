/*
 * Turns rule-language source text into Protégé knowledge-base instances: one package instance
 * collects the package name, expander, imports, globals, functions and rules found in the text.
 * parse skips tokens until the package keyword, then hands each keyword token to a create method
 * that pulls further tokens or raw text blocks from the inner LexReader; other tokens are ignored.
 * Class and slot handles come from the static fields of KB, so KB.setKb must run on the same
 * knowledge base before parsing, as main does. Lexical errors collect in a list that each parse
 * call replaces and getErrors returns.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.KnowledgeBase;
import edu.stanford.smi.protege.model.Project;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DrlParser
{
	public static final String DIALECT = "dialect";
	public static final String DATE_EFFECTIVE = "date-effective";
	public static final String DATE_EXPIRES = "date-expires";

	public static final String ACTIVATION_GROUP = "activation-group";
	public static final String AGENDA_GROUP = "agenda-group";
	public static final String AUTO_FOCUS = "auto-focus";
	public static final String DURATION = "duration";
	public static final String END = "end";
	public static final String EXPANDER = "expander";
	public static final String FUNCTION = "function";
	public static final String GLOBAL = "global";
	public static final String IMPORT = "import";
	public static final String NO_LOOP = "no-loop";
	public static final String PACKAGE = "package";
	public static final String RULE = "rule";
	public static final String SALIENCE = "salience";
	public static final String THEN = "then";
	public static final String WHEN = "when";

	/**
	 * Package instance that every parsed element is attached to; when none is given it is created
	 * on first use by getPackInst, so repeated parse calls on one parser share it.
	 */
	Instance packInst;
	KnowledgeBase kb;
	/**
	 * Null until parse runs; shared with the LexReader, which appends to it.
	 */
	Collection<String> errors;

	public DrlParser(KnowledgeBase kb)
	{
		this.kb = kb;
	}

	public DrlParser(KnowledgeBase kb, Instance packInst)
	{
		this.kb = kb;
		this.packInst = packInst;
	}

	public Instance getPackInst()
	{
		if (packInst == null)
			packInst = kb.createInstance(null, KB.c_Package);
		return packInst;
	}

	public void parse(Reader reader) throws Exception
	{
		// A fresh list per call, so errors from an earlier parse are dropped.
		errors = new ArrayList<String>();
		LexReader lr = new LexReader(reader, errors);
		// skip to package
		String lex;
		// If the text has no package keyword, nothing is created. EOF is compared by identity with
		// the sentinel, so a word EOF read from the text does not end parsing.
		while ( !( lex = lr.getNextLex() ).equals(PACKAGE) )
			if (lex == LexReader.EOF)
				return;
		// The token after package may carry a trailing semicolon, which createPackage strips:
		// "com.acme;" becomes "com.acme".
		createPackage(lr.getNextLex());

		while ( (lex = lr.getNextLex()) != LexReader.EOF )
		{
			// Each keyword consumes its own operands; for global the two getNextLex calls run left
			// to right, so the first token is the type and the second the identifier.
			if (lex.equals(EXPANDER))
				createExpander(lr.getNextLex());
			else if (lex.equals(IMPORT))
				createImport(lr.getNextLex());
			else if (lex.equals(GLOBAL))
				createGlobal(lr.getNextLex(), lr.getNextLex());
			else if (lex.equals(FUNCTION))
				createFunction(lr);
			else if (lex.equals(RULE))
				createRule(lr);
		}
	}

	/**
	 * Closes the file even when parsing throws.
	 */
	public void parse(String path) throws Exception
	{
		FileReader reader = new FileReader(path);
		try
		{
			parse(reader);
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Takes the rule name, then reads attribute keywords, each taking exactly one following token
	 * as its value, until when. The rule is stored only after its when and then blocks are read,
	 * so a rule cut off by end of input before when leaves no instance.
	 */
	public void createRule(LexReader lr) throws IOException
	{
		Rule rule = new Rule();
		rule.name = lr.getNextLex();
		String lex;
		while ((lex = lr.getNextLex()) != LexReader.EOF)
		{
			if (lex.equals(SALIENCE))
				rule.salience = lr.getNextLex();
			else if (lex.equals(DURATION))
				rule.duration = lr.getNextLex();
			else if (lex.equals(NO_LOOP))
				rule.no_loop = lr.getNextLex();
			else if (lex.equals(AGENDA_GROUP))
				rule.agenda_group = lr.getNextLex();
			else if (lex.equals(AUTO_FOCUS))
				rule.auto_focus = lr.getNextLex();
			else if (lex.equals(DIALECT))
				rule.dialect = lr.getNextLex();
			else if (lex.equals(DATE_EFFECTIVE))
				rule.date_effective = lr.getNextLex();
			else if (lex.equals(DATE_EXPIRES))
				rule.date_expires = lr.getNextLex();
			else if (lex.equals(ACTIVATION_GROUP))
				rule.activation_group = lr.getNextLex();
			else if (lex.equals(WHEN))
			{
				// Condition text runs to the first "then" word and action text to the first "end"
				// word. Either is null if end of input comes first.
				rule.when = lr.getLinesTill(THEN);
				rule.then = lr.getLinesTill(END);
				addRuleInstance(rule);
				// Stops after one rule so the loop in parse resumes with whatever follows end.
				break;
			}
		}
	}

	/**
	 * Expects return type, name, "(", parameters, ")", "{", body and its closing "}". Because
	 * getNextLex splits before parentheses, "void log(String s) {" yields "void", "log", "(" and
	 * then the parameter text "String s" followed by a newline.
	 */
	public void createFunction(LexReader lr) throws IOException
	{
		String retyp = lr.getNextLex();
		String fname = lr.getNextLex();
		if (!lr.getNextLex().equals("("))
		{
			// Malformed definitions are reported on standard output rather than in errors, so
			// getErrors does not count them; the rest of the definition is then read by parse as
			// ordinary tokens.
			System.out
					.println("LexReader: Syntax error in function definition "
							+ retyp + " " + fname);
			return;
		}
		// get params till ')'
		String parms = lr.getLinesTill(")");
		// get function body
		if (!lr.getNextLex().equals("{"))
		{
			System.out
					.println("LexReader: Syntax error in function definition "
							+ retyp + " " + fname);
			return;
		}
		// get body till its closing '}'
		String code = lr.getLinesTill("}");
		Instance pi = getPackInst();
		// The slot's current values are copied into a new list, extended, and written back whole;
		// imports, globals and rules are appended the same way.
		Collection<Instance> funs = new ArrayList<Instance>(pi
				.getOwnSlotValues(KB.s_functions));
		Instance fun = kb.createInstance(null, KB.c_Function);
		fun.setOwnSlotValue(KB.s_title, fname);
		fun.setOwnSlotValue(KB.s_return_type, retyp);
		fun.setOwnSlotValue(KB.s_params, parms);
		fun.setOwnSlotValue(KB.s_source, code);
		funs.add(fun);
		pi.setOwnSlotValues(KB.s_functions, funs);
	}

	public void createPackage(String lex) throws IOException
	{
		if (lex.endsWith(";"))
			lex = lex.substring(0, lex.length() - 1);
		Instance pi = getPackInst();
		pi.setOwnSlotValue(KB.s_title, lex);
	}

	/**
	 * Each expander keyword overwrites the single slot value, so the last one wins.
	 */
	public void createExpander(String lex) throws IOException
	{
		Instance pi = getPackInst();
		pi.setOwnSlotValue(KB.s_expander, lex);
	}

	public void createImport(String lex) throws IOException
	{
		Instance pi = getPackInst();
		Collection<String> imps = new ArrayList<String>(pi
				.getOwnSlotValues(KB.s_imports));
		// Import tokens are stored exactly as read, including any trailing semicolon.
		imps.add(lex);
		pi.setOwnSlotValues(KB.s_imports, imps);
	}

	public void createGlobal(String clazz, String identifier) throws IOException
	{
		Instance pi = getPackInst();
		Collection<Instance> glbs = new ArrayList<Instance>(pi
				.getOwnSlotValues(KB.s_globals));
		Instance glb = kb.createInstance(null, KB.c_Global);
		// The identifier token is stored as read; a trailing semicolon is not removed here.
		glb.setOwnSlotValue(KB.s_title, identifier);
		glb.setOwnSlotValue(KB.s_class, clazz);
		glbs.add(glb);
		pi.setOwnSlotValues(KB.s_globals, glbs);
	}

	/**
	 * Converts the raw strings of a Rule into typed slot values and appends the new rule instance
	 * to the package's rules.
	 */
	public void addRuleInstance(Rule rule)
	{
		Instance rulinst = kb.createInstance(null, KB.c_Rule);
		rulinst.setOwnSlotValue(KB.s_title, rule.name);
		rulinst.setOwnSlotValue(KB.s_agenda_group, rule.agenda_group);
		if (rule.salience != null)
			rulinst.setOwnSlotValue(KB.s_salience, new Integer(rule.salience));
		if (rule.duration != null)
			rulinst.setOwnSlotValue(KB.s_duration, new Integer(rule.duration));
		if (rule.no_loop != null)
			rulinst.setOwnSlotValue(KB.s_no_loop, new Boolean(rule.no_loop));
		if (rule.auto_focus != null)
			rulinst
					.setOwnSlotValue(KB.s_auto_focus, new Boolean(rule.auto_focus));
		if (rule.agenda_group != null)
			rulinst.setOwnSlotValue(KB.s_agenda_group, rule.agenda_group);
		if (rule.activation_group != null)
			rulinst.setOwnSlotValue(KB.s_activation_group,
					rule.activation_group);
		if (rule.date_effective != null)
			rulinst.setOwnSlotValue(KB.s_date_effective, rule.date_effective);
		if (rule.date_expires != null)
			rulinst.setOwnSlotValue(KB.s_date_expires, rule.date_expires);
		if (rule.dialect != null)
			rulinst.setOwnSlotValue(KB.s_dialect, rule.dialect);
		rulinst.setOwnSlotValue(KB.s_when, rule.when);
		rulinst.setOwnSlotValue(KB.s_then, rule.then);

		Instance pi = getPackInst();
		Collection<Instance> rules = new ArrayList<Instance>(pi
				.getOwnSlotValues(KB.s_rules));
		rules.add(rulinst);
		pi.setOwnSlotValues(KB.s_rules, rules);
	}

	/**
	 * Null before the first parse call; holds only errors recorded by the lexer.
	 */
	public Collection<String> getErrors()
	{
		return errors;
	}

	/**
	 * Loads a Protégé project, binds KB to its knowledge base, parses the rule file into it and
	 * saves the project, stopping at the first stage that reports errors, so a failed parse is
	 * never saved.
	 */
	public static void main(String[ ] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out
					.println("Usage: java -cp .. ru.galrenex.dro.DrlParser <path-to-project> <path-to-drl-file>");
			return;
		}
		Collection errors = new ArrayList();
		Project prj = Project.loadProjectFromFile(args[0], errors);
		System.out.println("load errors " + errors.size());
		if (errors.size() > 0)
		{
			Iterator iter = errors.iterator();
			while (iter.hasNext())
			{
				Object element = iter.next();
				System.out.println("error: " + element);
			}
			return;
		}
		// Must precede parsing, since the create methods read class and slot handles from KB.
		KB.setKb(prj.getKnowledgeBase());
		DrlParser dp = new DrlParser(prj.getKnowledgeBase());
		dp.parse(args[1]);
		System.out.println("parse errors " + dp.getErrors().size());
		if (dp.getErrors().size() > 0)
		{
			Iterator iter = dp.getErrors().iterator();
			while (iter.hasNext())
			{
				Object element = iter.next();
				System.out.println("error: " + element);
			}
			return;
		}
		// The load error list is empty here, because any load error returned earlier, so it can be
		// reused to collect save errors.
		prj.save(errors);
		System.out.println("save errors " + errors.size());
		if (errors.size() > 0)
		{
			Iterator iter = errors.iterator();
			while (iter.hasNext())
			{
				Object element = iter.next();
				System.out.println("error: " + element);
			}
			return;
		}
	}

	/**
	 * Line-buffered tokenizer: line holds the unconsumed rest of the current line, and both
	 * getNextLex and getLinesTill take from it and refill it, so the two can be mixed. Lines
	 * starting with # are skipped when a new line is fetched, and ready() decides whether more
	 * input remains.
	 */
	class LexReader extends BufferedReader
	{
		/**
		 * Sentinel returned at end of input; callers compare it by identity.
		 */
		final static String EOF = "EOF";
		String line;
		Collection<String> errors;

		public LexReader(Reader in, Collection<String> errors)
		{
			super(in);
			line = "";
			this.errors = errors;
		}

		/**
		 * Records an error and returns null when no more input is ready.
		 */
		public String getNextLine() throws IOException
		{
			if (ready())
			{
				line = readLine();
				return line;
			}
			errors.add("LexReader: EOF unexpectedly while giving next line!");
			return null;
		}

		/**
		 * Collects text up to the first match of word that is not part of a longer name, not inside
		 * a quoted string and, for "}", not the closing brace of a block opened after the search
		 * began. Each collected line ends with a newline, and whatever follows word stays in line
		 * for the next token. At end of input an error is recorded and null is returned.
		 */
		public String getLinesTill(String word) throws IOException
		{
			StringBuffer sb = new StringBuffer();
			int depth = 0;
			line_loop: while (true)
			{
				int ind = -1;
				// Quote state restarts on every line, so a quoted string never spans lines, while
				// depth carries over between lines.
				boolean quoted = false;
				for (int i = 0; ind < 0 && i < line.length(); i++)
				{
					char ch = line.charAt(i);
					if (ch == '"')
						quoted = !quoted;
					else if (quoted)
						continue;
					else if (ch == '{' && word.equals("}"))
						depth++;
					else if (line.startsWith(word, i) && !joined(i - 1)
							&& !joined(i + word.length() - 1))
					{
						if (depth > 0)
							depth--;
						else
							ind = i;
					}
				}
				if (ind >= 0)
				{
					sb.append(line.substring(0, ind) + '\n');
					// The rest after the terminator, such as " rule" after "}" in "} rule",
					// remains for the next token.
					line = line.substring(ind + word.length());
					return sb.toString();
				}
				else
				{
					sb.append(line + '\n');
					// Moves to the next line not starting with #, so such lines are left out of
					// the collected text.
					while (ready())
					{
						line = readLine();
						if (line != null && !line.startsWith("#"))
							continue line_loop;
					}
					errors
							.add("LexReader: EOF unexpectedly reached while searching "
									+ word);
					return null;
				}
			}
		}

		/**
		 * Whether the characters at k and k + 1 of line both belong to one Java name.
		 */
		boolean joined(int k)
		{
			// Positions outside line count as not joined, so a match at the start or end of a line
			// is accepted.
			return k >= 0 && k + 1 < line.length()
					&& Character.isJavaIdentifierPart(line.charAt(k))
					&& Character.isJavaIdentifierPart(line.charAt(k + 1));
		}

		public String getNextLex() throws IOException
		{
			line_loop: while (true)
			{
				// Surrounding whitespace is removed each time, so a token never starts with a
				// blank.
				line = line.trim();
				if (line.length() > 0)
				{
					char ch0 = line.charAt(0);
					if (ch0 == '(' || ch0 == ')' || ch0 == '{' || ch0 == '}')
					{
						String retval = line.substring(0, 1);
						line = line.substring(1, line.length());
						return retval;
					}
					// A quoted token is returned without its quotes: from "\"Big order\" salience
					// 5" it yields Big order and leaves " salience 5". Without a closing quote the
					// whole rest, opening quote included, is returned and an error recorded.
					if (ch0 == '\"')
					{
						int dubquo2ind = line.indexOf('\"', 1);
						if (dubquo2ind > 0)
						{
							String retval = line.substring(1, dubquo2ind);
							line = line.substring(dubquo2ind + 1);
							return retval;
						}
						errors
								.add("LexReader: second double quote not found in line: "
										+ line);
						String retval = line;
						line = "";
						return retval;
					}
					// Searches start at index 1 because index 0 is neither blank nor a bracket
					// after the checks above. Sorting puts the -1 results first, so the first
					// positive entry is the nearest delimiter: for "foo(int a)" the entries sort
					// to -1, -1, -1, 3, 7, 9 and the token is "foo".
					int[ ] inds =
					{ line.indexOf(' ', 1), line.indexOf('\t', 1),
							line.indexOf('(', 1), line.indexOf(')', 1),
							line.indexOf('{', 1), line.indexOf('}', 1) };
					Arrays.sort(inds);
					for (int i = 0; i < inds.length; i++)
					{
						if (inds[i] > 0)
						{
							String retval = line.substring(0, inds[i]);
							// A blank delimiter is consumed, but a bracket stays in line to become
							// the next single-character token.
							if (line.charAt(inds[i]) == ' '
									|| line.charAt(inds[i]) == '\t')
								++inds[i];
							line = line.substring(inds[i]);
							return retval;
						}
					}
					String retval = line;
					line = "";
					return retval;
				}
				// Empty line: fetch the next one not starting with #, or report end of input.
				while (ready())
				{
					line = readLine();
					if (line != null && !line.startsWith("#"))
						continue line_loop;
				}
				return EOF;
			}
		}
	}

	/**
	 * Holds a rule's header values as raw token text until addRuleInstance converts and stores
	 * them; fields left null were absent from the source.
	 */
	class Rule
	{
		String name;
		String dialect;
		String salience;
		String no_loop;
		String agenda_group;
		String auto_focus;
		String duration;
		String date_effective;
		String date_expires;
		String activation_group;
		String when;
		String then;
	}

}
