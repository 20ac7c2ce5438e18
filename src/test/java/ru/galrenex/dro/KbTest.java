/*
 * Loads the shipped project, requires no load errors, points KB at its knowledge base, and checks
 * by reflection that each public static field of KB holds a non-null value.
 */
package ru.galrenex.dro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import edu.stanford.smi.protege.model.Project;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;

/** The shipped project holds every class and slot of the rule ontology. */
public class KbTest {

    @Test
    public void theShippedProjectLoadsWithEveryClassAndSlot() throws Exception {
        Collection errors = new ArrayList();
        Project prj = Project.loadProjectFromFile("kb/dro.pprj", errors);
        assertEquals(new ArrayList(), errors);
        KB.setKb(prj.getKnowledgeBase());
        for (Field field : KB.class.getFields()) {
            // The field name is the assertion message, so a failure names the KB entry the project
            // lacks.
            assertNotNull(field.getName(), field.get(null));
        }
    }
}
