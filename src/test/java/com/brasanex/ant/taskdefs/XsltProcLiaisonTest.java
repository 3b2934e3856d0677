/*
 * Tests XsltProcLiaison as the processor of Ant's xslt task, which runs the external xsltproc
 * program. One test runs the example build's xslt target. The others build a task in code through
 * transform and pass liaison settings as xslt params whose names start with xsltproc. They check
 * the written file, the BuildException message or the trace printed to System.err.
 */
package com.brasanex.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.apache.tools.ant.MagicTestNames;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class XsltProcLiaisonTest
{
    @Rule
    public BuildFileRule rule = new BuildFileRule();

    @Before
    public void setUp()
    {
        // Lets the build file set its own basedir, as Ant does, not Maven's.
        System.setProperty(MagicTestNames.TEST_BASEDIR_IGNORE, "true");
        rule.configureProject("example/build.xml");
    }

    @Test
    public void transformsWithParamAndCatalog() throws Exception
    {
        rule.executeTarget("xslt");
        assertEquals("Fruit (fruit)\n- apple\n- pear\n- plum from the local DTD\n",
                read(new File("target/example/doc.txt")));
    }

    @Test
    public void refusesRelativeCatalog()
    {
        BuildException e = assertThrows(BuildException.class,
                () -> transform("xsltproc.catalog", "catalog.xml"));
        assertTrue(e.getMessage(), e.getMessage().contains("Catalog location must be absolute."));
    }

    @Test
    public void failsTheBuildWhenXsltprocFails()
    {
        // xsltproc exits with code 3 on an option it does not know.
        BuildException e = assertThrows(BuildException.class,
                () -> transform("xsltproc.option.--no-such-option", ""));
        assertTrue(e.getMessage(), e.getMessage().contains("xsltproc exited with code 3"));
    }

    @Test
    public void passesOptionsWithAndWithoutValueAndTracesWhatItRuns() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // The trace goes to standard error, so it is captured here, and autoflush writes each line
        // into the buffer at once.
        System.setErr(new PrintStream(trace, true));
        String output;
        try
        {
            // An empty value passes the option on its own, as with --nonet, while --path gets the
            // absolute example directory as its value.
            output = transform("xsltproc.option.debug", "", "xsltproc.option.--nonet", "",
                    "xsltproc.option.--path", new File("example").getAbsolutePath(),
                    "xsltproc.option.--nodtdattr", "");
        } finally
        {
            // Restored in finally so that a failing transform does not leave standard error
            // redirected for later tests.
            System.setErr(err);
        }
        // --path finds the DTD's entity without a catalog; --nodtdattr drops its default kind.
        assertEquals(" ()\n- apple\n- pear\n- plum from the local DTD\n", output);
        assertTrue(trace.toString(), trace.toString().contains("xsltproc --output"));
    }

    /**
     * Params come in name/value pairs, so an odd count fails at params[i + 1]. Every call writes
     * the same options.txt, and setForce(true) makes the task run even when that file is newer
     * than its sources.
     */
    private String transform(String... params) throws Exception
    {
        XSLTProcess xslt = (XSLTProcess) rule.getProject().createTask("xslt");
        File out = new File("target/example/options.txt");
        xslt.setIn(new File("example/doc.xml"));
        xslt.setOut(out);
        xslt.setStyle("style.xsl");
        xslt.setForce(true);
        // Giving the liaison's class name makes the task load it instead of its default processor.
        xslt.setProcessor(XsltProcLiaison.class.getName());
        for (int i = 0; i < params.length; i += 2)
        {
            XSLTProcess.Param param = xslt.createParam();
            param.setName(params[i]);
            param.setExpression(params[i + 1]);
        }
        xslt.perform();
        return read(out);
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
