// Stand-in for ProGuard 3's proguard.classfile.LibraryClassFile, which no registry serves and
// ProGuard 5 no longer has. It holds only the static fields that AltProguardTask releases.
package proguard.classfile;

public class LibraryClassFile {
    private static Object reusableLibraryClassFile;
    private static Object reusableConstantPool;
    private static Object reusableFields;
    private static Object reusableMethods;
}
