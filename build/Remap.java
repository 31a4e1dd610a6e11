/*
 * Rewrites a jar's compiled classes so that their references to android.support types point at the
 * androidx types listed in PREFIXES, then unpacks the result into a folder. main opens the jar
 * named by the first argument and reads each file entry whole. It runs each .class entry through
 * ASM's ClassRemapper with a prefix-matching Remapper. It then writes every entry, changed or not,
 * under the folder named by the second argument at its entry path.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step: unpacks a jar built on the old support library into a class folder, its references
 * to android.support classes rewritten to the androidx classes that replace them.
 * Usage: java -cp asm.jar:asm-commons.jar Remap.java in.jar out-dir
 */
public class Remap {
    /** Old prefix and its replacement, the more specific first. */
    static final String[][] PREFIXES = {
            {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/app/", "androidx/fragment/app/"},
            {"android/support/v4/view/", "androidx/viewpager/widget/"},
            {"android/support/v7/widget/", "androidx/recyclerview/widget/"}};

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // The first matching prefix wins, so the ViewCompat row must stay ahead of the
                // broader android/support/v4/view/ row: android/support/v4/view/ViewCompat maps to
                // androidx/core/view/ViewCompat, while android/support/v4/view/ViewPager maps to
                // androidx/viewpager/widget/ViewPager.
                for (String[] prefix : PREFIXES) {
                    if (name.startsWith(prefix[0])) {
                        return prefix[1] + name.substring(prefix[0].length());
                    }
                }
                // Names matching no prefix, such as java/lang/String, pass through unchanged.
                return name;
            }
        };
        try (ZipFile zip = new ZipFile(args[0])) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Directory entries are skipped because each file's parent folders are created
                // when that file is written.
                if (entry.isDirectory()) continue;
                byte[] bytes;
                try (InputStream in = zip.getInputStream(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    bytes = out.toByteArray();
                }
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 writes max sizes and stack-map frames as they are read, with only
                    // their type names remapped; renaming types changes no instruction.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                Path target = Path.of(args[1], entry.getName());
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }
        }
    }
}
