/*
 * Wraps ProGuard's Ant task so that each run logs heap usage before and after at verbose level,
 * then nulls four static fields of LibraryClassFile by reflection so the objects they hold can be
 * collected. Cleanup sits in a finally block, so it also runs when ProGuard throws, though the
 * post-run memory line is then skipped.
 */
package com.brasanex.ant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.tools.ant.Project;

import proguard.ant.ProGuardTask;

public class AltProguardTask extends ProGuardTask {
    public void execute() {
        log("ProGuard: "+toString(), Project.MSG_VERBOSE);
        log("(pre) Memory: "+getMemoryStatus(), Project.MSG_VERBOSE);
        try {
            super.execute();
        } finally {
            cleanup();
        }
        log("(post) Memory: "+getMemoryStatus(), Project.MSG_VERBOSE);
    }

    private String getMemoryStatus() {
        // Requests a collection first so the figures lean toward live data; the JVM may ignore the
        // request.
        System.gc();
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Dividing by 0x100000 (1,048,576 bytes) gives whole megabytes, truncating any remainder,
        // e.g. 268,435,456 bytes prints as 256 MB.
        return "total=" + (total / 0x100000L) + " MB," +
               " used=" + ((total - free) / 0x100000L) + " MB" +
               " free=" + (free / 0x100000L) + " MB";
    }
        
    // Releases the static reusable instances held by LibraryClassFile.
    private void cleanup() {
        final Class lcfClass = proguard.classfile.LibraryClassFile.class;
        cleanReference(lcfClass, "reusableMethods");
        cleanReference(lcfClass, "reusableLibraryClassFile");
        cleanReference(lcfClass, "reusableFields");
        cleanReference(lcfClass, "reusableConstantPool");
    }
    
    private void cleanReference(Class clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            // Calling set(null, null) on an instance field would throw a NullPointerException that
            // none of the catches handle, so such a field is skipped.
            if (!Modifier.isStatic(f.getModifiers())) {
                log("Field is not static: "+fieldName, Project.MSG_WARN);
                return;
            }
            f.set(null, null);
        } catch (SecurityException e) {
            log("Security exception when accessing field: "+fieldName, Project.MSG_WARN);
        } catch (NoSuchFieldException e) {
            log("No such field: "+fieldName, Project.MSG_WARN);
        } catch (java.lang.IllegalArgumentException e) {
            log("Illegal argument when accessing field: "+fieldName+" "+e.toString(), Project.MSG_WARN);
        } catch (java.lang.IllegalAccessException e) {
            log("Illegal access when accessing field: "+fieldName+" "+e.toString(), Project.MSG_WARN);
        }
    }

    public String toString() {
        return "O: " + dump(this) + ", C: " + dump(getClass());
    }

    private String dump(Object o) {
        // Left-pads the hash to eight hex digits, e.g. 0xabc becomes 0x00000abc.
        StringBuffer hex = new StringBuffer(Integer.toHexString(o.hashCode()));
        while (hex.length() < 8) {
            hex.insert(0, '0');
        }
        return "0x" + hex.toString();
    }
}
