/*
 * Tests the proguard Ant task. One test runs the example build's proguard target and checks the
 * jar and the log it produces. The other test plants values in private static fields of
 * LibraryClassFile by reflection, makes a task fail on a missing input jar, and expects every one
 * of those fields to be null afterwards.
 */
package com.brasanex.ant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.apache.tools.ant.MagicTestNames;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import proguard.classfile.LibraryClassFile;

public class AltProguardTaskTest {
    /**
     * Names of the private static fields on LibraryClassFile that the failure test fills and then
     * expects cleared.
     */
    private static final String[] FIELDS = {
        "reusableLibraryClassFile", "reusableConstantPool", "reusableFields", "reusableMethods"
    };

    @Rule
    public BuildFileRule rule = new BuildFileRule();

    @Before
    public void setUp() {
        // Lets the build file set its own basedir, as Ant does, not Maven's.
        System.setProperty(MagicTestNames.TEST_BASEDIR_IGNORE, "true");
        // At verbose level the rule also records verbose messages, so getFullLog can be searched
        // for the task's own lines.
        rule.configureProject("example/build.xml", Project.MSG_VERBOSE);
    }

    @Test
    public void keepsOneClassAndLogsItselfAndMemory() throws Exception {
        rule.executeTarget("proguard");
        try (ZipFile jar = new ZipFile("target/example/kept.jar")) {
            assertNotNull(jar.getEntry("com/brasanex/ant/taskdefs/XsltProcLiaison.class"));
            assertNull(jar.getEntry("com/brasanex/ant/AltProguardTask.class"));
            assertNull(jar.getEntry("proguard/classfile/LibraryClassFile.class"));
        }
        String log = rule.getFullLog();
        // Expects the values after O and C to be exactly eight lowercase hex digits each.
        assertTrue(log, log.matches("(?s).*ProGuard: O: 0x[0-9a-f]{8}, C: 0x[0-9a-f]{8}.*"));
        String memory = " Memory: total=\\d+ MB, used=\\d+ MB free=\\d+ MB.*";
        // The pre memory line must come before the post one.
        assertTrue(log, log.matches("(?s).*\\(pre\\)" + memory + "\\(post\\)" + memory));
    }

    @Test
    public void releasesStaticFieldsWhenProGuardFails() throws Exception {
        for (String name : FIELDS) {
            // Values that are not null, so a null afterwards shows the task cleared them.
            field(name).set(null, new Object());
        }
        AltProguardTask task = (AltProguardTask) rule.getProject().createTask("proguard");
        // The input jar does not exist, and -forceprocessing keeps ProGuard from skipping the run,
        // so the run fails on that jar.
        task.addText("-injars missing.jar -outjars missing-out.jar -forceprocessing");
        BuildException e = assertThrows(BuildException.class, task::perform);
        assertTrue(e.getMessage(), e.getMessage().contains("missing.jar"));
        for (String name : FIELDS) {
            assertNull(name, field(name).get(null));
        }
    }

    private static Field field(String name) throws Exception {
        Field f = LibraryClassFile.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
