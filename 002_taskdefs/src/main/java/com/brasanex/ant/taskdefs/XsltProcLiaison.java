/*
 * Runs the external xsltproc program as an Ant XSLT liaison: Ant calls setStylesheet and addParam
 * to fill the shared state, then transform turns that state into one command line and runs it as a
 * child process. addParam sorts each parameter by name into catalog URIs, raw xsltproc options, a
 * debug switch or stylesheet string parameters. transform writes the options first, then one
 * --stringparam triple per parameter, and ends with the stylesheet and the input file. Catalogs
 * reach xsltproc only through an XML_CATALOG_FILES variable set in a fresh environment.
 */
package com.brasanex.ant.taskdefs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.XSLTLiaison;
import org.apache.tools.ant.types.Commandline;

/**
 * An Ant line bridge to xsltproc (the libxml command line xslt processor).
 * Allows passing stylesheet parameters like in other Ant's liaisons and 
 * supports catalog passing using xsltproc.catalog parameter. Arbitrary
 * xsltproc command line arguments can be supplied using the syntax
 * xsltproc.option.OPTION_NAME, where argument value is optional.
 */
public final class XsltProcLiaison implements XSLTLiaison
{
    /**
     * Must be set before transform, which passes it as the second-to-last command line word.
     */
    private File                          xsl;
    private Map<String, String>           parameters = new HashMap<String, String>();
    /**
     * Holds file URIs in the order they were added; duplicates are kept.
     */
    private LinkedList<String>            catalogs   = new LinkedList<String>();
    /**
     * Keys are the option text after the prefix and go to xsltproc verbatim; a later value for the
     * same key replaces the earlier one, and the emission order is not fixed.
     */
    private Map<String, String>           xsltprocArguments = new HashMap<String, String>();

    private boolean                       debug = false;

    public void setStylesheet(File xsl) throws Exception
    {
        // The field is assigned before the check, so an unreadable file stays stored even though
        // the exception is thrown.
        this.xsl = xsl;
        if (!xsl.canRead())
            throw new IOException("Cannot read XSL stylesheet: " + xsl);
    }

    public void addParam(String name, String value) throws Exception
    {
        // Only this name is matched ignoring case; the option prefixes below are case-sensitive.
        if ("xsltproc.catalog".equalsIgnoreCase(name))
        {
            if (debug)
                System.err.println("XsltProc liason: adding catalog: " + value);            
            File catalog = new File(value);
            if (!catalog.isAbsolute()) 
            	throw new RuntimeException("Catalog location must be absolute.");

			// prepend file: URI.
			String cpath = catalog.getPath();
            if (File.separatorChar == '\\')
            {
            	cpath = cpath.replace('\\', '/');
            	cpath = "file:///" + cpath;
            } else
            {
            	cpath = "file://" + cpath;
            }
            catalogs.add(cpath);
        } else if (name.equals("xsltproc.option.debug"))
        {
            // The value is ignored, and only parameters added after this one are logged.
            debug = true;
        } else if (name.startsWith("xsltproc.option."))
        {
            // For example xsltproc.option.--nonet yields the key --nonet.
            name = name.substring("xsltproc.option.".length());
            if (debug)
                System.err.println("XsltProc liason: adding xsltproc argument: " + name + "=" + value);            
            xsltprocArguments.put(name, value);
        } else 
        {
            if (debug)
                System.err.println("XsltProc liason: adding xsl parameter: " + name + "=" + value);            
            parameters.put(name, value);
        }
    }

    public void transform(File inputFile, File outputFile) throws Exception
    {
        Commandline commandline = new Commandline();
        
        commandline.setExecutable("xsltproc");

        // catalogs are passed through the XML_CATALOG_FILES environment variable.
        if (catalogs.size() > 0)        
            commandline.createArgument().setValue("--catalogs");
            
        commandline.createArgument().setValue("--output");
        commandline.createArgument().setFile(outputFile);

        // other recognized xsltproc options.
        for (String key : xsltprocArguments.keySet())
        {
            String value = xsltprocArguments.get(key);
            // A null or blank value makes the key a bare flag with no following word.
            if (value == null) value = "";
            commandline.createArgument().setValue(key);
            if (!"".equals(value.trim()))
                commandline.createArgument().setValue(value);
        }

        // various XSL parameters
        for (String key : parameters.keySet())
        {
            String value = parameters.get(key);
            // Each parameter becomes three words, and xsltproc takes the value as a literal
            // string, not an XPath expression.
            commandline.createArgument().setValue("--stringparam");
            commandline.createArgument().setValue(key);
            commandline.createArgument().setValue(value);
        }

        // stylesheet and source file.
        commandline.createArgument().setFile(xsl);
        commandline.createArgument().setFile(inputFile);

        try
        {
            Execute exec = new Execute();
            exec.setCommandline(commandline.getCommandline());
            // The child does not inherit Ant's environment, so with catalogs it sees only
            // XML_CATALOG_FILES.
            exec.setNewenvironment(true);
            
            // set up catalogs list
            if (catalogs.size() != 0)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("XML_CATALOG_FILES=");
                Iterator<String> i = catalogs.iterator();
                while (i.hasNext())
                {
                    // Entries are separated by single spaces, with none after the last.
                    buffer.append(i.next());
                    if (i.hasNext())
                        buffer.append(" ");
                }
                
                if (debug) 
                {
                    System.err.println("XsltProc liason: catalogs: " + buffer.toString());
                }
                
                exec.setEnvironment(new String [] { buffer.toString() });
            }

            if (debug)
                System.err.println(commandline);
            
            int exitCode = exec.execute();
            if (Execute.isFailure(exitCode))
                throw new IOException("xsltproc exited with code " + exitCode);
        } catch (Exception e)
        {
            // Logs and rethrows the same exception, so the caller also receives the IOException
            // raised for a failing exit code.
            System.err.println("XSLTProc process has thrown an exception: " + e.toString());
            throw e;
        }
    }
}
