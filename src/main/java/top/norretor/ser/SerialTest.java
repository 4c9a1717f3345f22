/*
 * Writes one SerialTest instance to disk in two formats: standard Java object serialization into
 * serial-test.jdk, and the project's Serializer into serial-test.ser. It then rebuilds the
 * instance from fresh Serializer bytes with Builder and prints it. A multi-line string goes
 * through the same Serializer, file and Builder round trip, using text.ser.
 */
package top.norretor.ser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import top.norretor.ser.lang.BadSerializationFormatException;
import top.norretor.ser.lang.Builder;
import top.norretor.ser.lang.ClassRegisterException;
import top.norretor.ser.lang.IllegalSerializationTypeException;
import top.norretor.ser.lang.SerializeAccess;
import top.norretor.ser.lang.Serializer;

/**
 * Each instance holds an int and a link to another instance. Serializable is needed because
 * ObjectOutputStream.writeObject throws NotSerializableException for classes without it.
 */
public final class SerialTest implements SerializeAccess, Serializable {
    final int val;
    /**
     * May be null to end the chain; main passes null, so the chain written there has one node.
     */
    final SerialTest next;

    public SerialTest(int val, SerialTest next) {
        this.val = val;
        this.next = next;
    }

    private static final class Entry<K, V extends SerializeAccess> implements SerializeAccess {
        final K key;
        final V value;

        private Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "key=" + key +
                    ", value=" + value +
                    '}';
        }
    }

    public static void main(String[] args) throws IllegalAccessException, ClassRegisterException, BadSerializationFormatException, NoSuchFieldException, IllegalSerializationTypeException, InstantiationException, IOException {
        SerialTest s = new SerialTest(114514, null);
        // This one Serializer is asked for bytes twice, once for the file and once for Builder,
        // and each request chains serialize() with buildAndClose().
        Serializer ss = new Serializer(s);
        // Passing false truncates any existing file instead of appending to it.
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("serial-test.jdk", false));
        oos.writeObject(s);
        oos.flush();
        oos.close();
        FileOutputStream fos = new FileOutputStream("serial-test.ser");
        fos.write(ss.serialize().buildAndClose());
        fos.close();
        // build casts whatever safelyBuild returns to SerialTest. safelyBuild chooses its reader
        // from the first byte and falls back to the class reader when that byte has no entry in
        // Environment.TYPES.
        Builder<SerialTest> dss = Builder.getInstance(SerialTest.class);
        System.out.println(dss.build(ss.serialize().buildAndClose()));
        String str = """
                early of 12 cent A.D.
                massive stone buildings
                Chaco Canyon
                1.purely residential.
                2.store food supplies.
                3.ceremonial centers.
                many people live there
                fire places not equal.
                not of is convencive?
                have not covered ???
                containers
                """;
        // The String takes the same path, and Builder maps its leading type byte to the STRING
        // case, readUtfString.
        byte[] bytes = new Serializer(str).serialize().buildAndClose();
        FileOutputStream fileOutputStream = new FileOutputStream("text.ser");
        fileOutputStream.write(bytes);
        fileOutputStream.close();
        System.out.println(Builder.getInstance(String.class).build(bytes));
    }
}
