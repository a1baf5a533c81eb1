/*
 * Rewrites every .class file under the given folder so that constant-pool strings naming the two
 * support-library classes name their androidx.core counterparts instead. For each file it copies
 * the header, walks the constant pool entry by entry, rewrites UTF-8 entries and copies all others
 * byte for byte, then appends the rest of the file as it was. A file is written back only if some
 * string changed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What Jetifier does in a Gradle build: GraphView 4.2.2 is compiled against the old support library
 * (android.support.v4 EdgeEffectCompat and ViewCompat); its classes are pointed at the same classes of
 * androidx.core. Only the class file's constant pool strings change. Usage: java tools/Jetify.java folder
 */
public class Jetify {
    /**
     * Matched with contains, so descriptors such as "Landroid/support/v4/view/ViewCompat;" are
     * rewritten too.
     */
    static final String[][] MAP = {
            {"android/support/v4/widget/EdgeEffectCompat", "androidx/core/widget/EdgeEffectCompat"},
            {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"}};

    public static void main(String[] args) throws IOException {
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(Path.of(args[0]))) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            byte[] bytes = Files.readAllBytes(file);
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Eight bytes: 4 of magic, 2 of minor and 2 of major version.
            out.writeLong(in.readLong()); // magic, minor, major
            int count = in.readUnsignedShort();
            out.writeShort(count);
            boolean changed = false;
            // Pool indexes run from 1 to count - 1.
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                out.writeByte(tag);
                if (tag == 1) {
                    String text = in.readUTF();
                    for (String[] pair : MAP) {
                        if (text.contains(pair[0])) {
                            text = text.replace(pair[0], pair[1]);
                            changed = true;
                        }
                    }
                    // writeUTF writes a fresh length prefix, so the longer androidx names fit.
                    out.writeUTF(text);
                } else {
                    // Long and Double take 8 bytes, MethodHandle takes 3, and Class, String,
                    // MethodType, Module and Package take 2; every other tag takes 4.
                    int size = tag == 5 || tag == 6 ? 8 : tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16
                            || tag == 19 || tag == 20 ? 2 : 4;
                    byte[] entry = new byte[size];
                    in.readFully(entry);
                    out.write(entry);
                    // A Long or Double fills two pool slots, so the next index is skipped.
                    if (size == 8) i++;
                }
            }
            if (changed) {
                // On a byte-array stream, available() is the count of unread bytes, so this copies
                // everything after the pool unchanged.
                out.write(bytes, bytes.length - in.available(), in.available());
                Files.write(file, buffer.toByteArray());
            }
        }
    }
}
