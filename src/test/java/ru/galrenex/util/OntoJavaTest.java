/*
 * Loads the project's knowledge base and generates Java classes for Person and its subclass under
 * target/onto. It then maps an instance to an object of the generated class. The assertions check
 * the class chain up to ProtegeInstance, the wrapped instance and the slot values copied into
 * public fields.
 */
package ru.galrenex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protege.model.KnowledgeBase;
import edu.stanford.smi.protege.model.Project;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import ru.galrenex.dro.ProtegeInstance;

public class OntoJavaTest {

    @Test
    public void theSubclassMapsToItsGeneratedClassWithTheSlotValues() throws Exception {
        KnowledgeBase kb = Project.loadProjectFromFile("kb/dro.pprj", new ArrayList()).getKnowledgeBase();
        // createClasses returns one declaration per generated class, root first, and the subclass
        // names its parent by simple name.
        assertEquals(Arrays.asList("onto.Person extends ru.galrenex.dro.ProtegeInstance", "onto.Employee extends Person"),
                new OntoJava("target/onto", "onto", kb).createClasses("Person"));
        Instance bob = kb.getInstance("Bob");
        Object mapped = OntoJava.map(bob, "onto", kb);
        Class<?> cls = mapped.getClass();
        assertEquals("onto.Employee", cls.getName());
        assertEquals("onto.Person", cls.getSuperclass().getName());
        assertSame(ProtegeInstance.class, cls.getSuperclass().getSuperclass());
        // The mapped object is checked by identity to hold the very instance it came from.
        assertSame(bob, ((ProtegeInstance) mapped).getInstance());
        assertEquals("Bob", cls.getField("title").get(mapped));
        // The literal 70 is boxed to Integer, so the age field must read back as an Integer equal
        // to 70.
        assertEquals(70, cls.getField("age").get(mapped));
        assertEquals("engineer", cls.getField("position").get(mapped));
        assertNull(OntoJava.map(kb.getInstance("map Alice"), "onto", kb));
    }
}
