package ru.galrenex.util;

import edu.stanford.smi.protege.model.Cls;
import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.KnowledgeBase;
import edu.stanford.smi.protege.model.Slot;
import edu.stanford.smi.protege.model.ValueType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import ru.galrenex.dro.ProtegeInstance;

/**
 * Writes a Java class for each class of an ontology tree and compiles it into a classpath folder,
 * and maps Protege instances to objects of those classes. A generated class has a public field for
 * each own template slot of its Protege class, so rules match the slot values as fields.
 */
public class OntoJava {

    private String classpath;
    private String ontopackage;
    private KnowledgeBase kb;

    public OntoJava(String classpath, String ontopackage, KnowledgeBase kb) {
        this.classpath = classpath;
        this.ontopackage = ontopackage;
        this.kb = kb;
    }

    /**
     * Writes the named class and all its subclasses into the ontopackage under the classpath folder
     * and compiles them there. Returns a line for each class written, then the compiler's
     * diagnostics.
     */
    public Collection<String> createClasses(String topClassName) {
        Collection<String> mess = new ArrayList<String>();
        Cls top = kb.getCls(topClassName);
        if (top == null) {
            mess.add("Class not found: " + topClassName);
            return mess;
        }
        List<Cls> classes = new ArrayList<Cls>();
        classes.add(top);
        classes.addAll(top.getSubclasses());
        File dir = new File(classpath, ontopackage.replace('.', File.separatorChar));
        dir.mkdirs();
        List<File> files = new ArrayList<File>();
        for (Cls cls : classes) {
            String superName = ProtegeInstance.class.getName();
            if (cls != top) {
                for (Object sup : cls.getDirectSuperclasses()) {
                    if (classes.contains(sup)) {
                        superName = javaName(((Cls) sup).getName());
                        break;
                    }
                }
            }
            String name = javaName(cls.getName());
            File file = new File(dir, name + ".java");
            try {
                writeClass(cls, name, superName, file);
                files.add(file);
                mess.add(ontopackage + "." + name + " extends " + superName);
            } catch (IOException e) {
                mess.add(cls.getName() + ": " + e);
            }
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fm = compiler.getStandardFileManager(diagnostics, null, null);
        List<String> options = Arrays.asList("-d", classpath, "-cp",
                classpath + File.pathSeparator + System.getProperty("java.class.path"));
        compiler.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(files)).call();
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            mess.add(d.toString());
        }
        return mess;
    }

    private void writeClass(Cls cls, String name, String superName, File file) throws IOException {
        PrintWriter out = new PrintWriter(file, "UTF-8");
        out.println("package " + ontopackage + ";\n");
        out.println("public class " + name + " extends " + superName + " {");
        for (Object o : cls.getDirectTemplateSlots()) {
            Slot slot = (Slot) o;
            out.println("    public " + javaType(cls, slot) + " " + javaName(slot.getName()) + ";");
        }
        out.println("}");
        out.close();
    }

    private static String javaType(Cls cls, Slot slot) {
        if (cls.getTemplateSlotAllowsMultipleValues(slot)) {
            return "java.util.Collection";
        }
        ValueType type = cls.getTemplateSlotValueType(slot);
        if (type == ValueType.STRING || type == ValueType.SYMBOL) {
            return "String";
        } else if (type == ValueType.INTEGER) {
            return "Integer";
        } else if (type == ValueType.FLOAT) {
            return "Float";
        } else if (type == ValueType.BOOLEAN) {
            return "Boolean";
        } else if (type == ValueType.INSTANCE) {
            return Instance.class.getName();
        } else if (type == ValueType.CLS) {
            return Cls.class.getName();
        }
        return "Object";
    }

    // a frame name with the characters Java does not allow in a name turned to '_'
    private static String javaName(String name) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < sb.length(); i++) {
            if (!Character.isJavaIdentifierPart(sb.charAt(i))) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    /**
     * Creates an object of the generated class of the instance's direct type and fills its fields
     * from the slots of the same names. Returns null on any failure, such as a class that was not
     * compiled.
     */
    public static Object map(Instance instance, String ontopackage, KnowledgeBase kb) {
        try {
            Cls cls = instance.getDirectType();
            Class<?> clazz = Class.forName(ontopackage + "." + javaName(cls.getName()));
            ProtegeInstance obj = (ProtegeInstance) clazz.getDeclaredConstructor().newInstance();
            obj.setInstance(instance);
            for (Object o : cls.getTemplateSlots()) {
                Slot slot = (Slot) o;
                Field field = clazz.getField(javaName(slot.getName()));
                if (cls.getTemplateSlotAllowsMultipleValues(slot)) {
                    field.set(obj, new ArrayList<Object>(instance.getOwnSlotValues(slot)));
                } else {
                    field.set(obj, instance.getOwnSlotValue(slot));
                }
            }
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
