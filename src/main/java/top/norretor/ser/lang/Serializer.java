/*
 * Writes a value as a tree of tagged records. write picks a branch by the value's runtime type,
 * puts that type's symbol byte first, and recurses for array elements, string characters and
 * object fields. Fixed negative marker bytes close or separate the parts of each record. The
 * output goes into a ByteBuilder, which put always grows through incr before it adds bytes. Each
 * serialize call makes its own buffer, so a Serializer holds no state between calls except the
 * value it was given.
 */
package top.norretor.ser.lang;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import top.norretor.ser.annotation.Ignore;
import top.norretor.ser.annotation.TrySerialize;

/**
 * Turns a value into the bytes that {@link Builder} reads back.
 *
 * @see BuilderSuppuration
 */
public final class Serializer {
    /**
     * The kinds of serialized values, each marked by the first byte of its bytes.
     */
    public enum SerializeType {
        /**
         * Environment.TYPES maps these symbols back to types with Collectors.toMap, which throws
         * on a duplicate key, so every symbol must stay unique.
         */
        ARRAY(1), SHORT(2), FLOAT(3), DOUBLE(4), INT(5), LONG(6), BYTE(7), CHAR(8), BOOL(9), STRING(10), NULL(11),
        CLASS(12);

        public final byte symbol;

        SerializeType(int symbol) {
            this.symbol = (byte) symbol;
        }

        public byte symbol() {
            return symbol;
        }
    }

    /**
     * A growable byte array.
     */
    public static class ByteBuilder {
        private byte[] bytes = new byte[0];
        private int size;

        /**
         * Makes room for n more bytes.
         */
        public ByteBuilder incr(int n) {
            // Growth at least doubles the capacity, so repeated small puts copy the array only a
            // logarithmic number of times; from empty, incr(2) allocates exactly 2.
            if (size + n > bytes.length)
                bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + n));
            return this;
        }

        public ByteBuilder add(byte b) {
            // No capacity check happens here, so a preceding incr must have reserved room for this
            // byte.
            bytes[size++] = b;
            return this;
        }

        public byte[] build() {
            // Returns only the written size bytes, not the spare capacity.
            return Arrays.copyOf(bytes, size);
        }

        public byte[] buildAndClose() {
            byte[] result = build();
            clear();
            return result;
        }

        public void clear() {
            // Drops the backing array, so later adds need a new incr.
            bytes = new byte[0];
            size = 0;
        }
    }

    private final Object value;

    public Serializer(Object value) {
        this.value = value;
    }

    /**
     * @return a fresh buffer holding the value's bytes.
     * @throws IllegalSerializationTypeException if the value, or a part of it, has no serialized form.
     */
    public SerializeBuffer serialize() throws IllegalSerializationTypeException, IllegalAccessException {
        var buffer = new SerializeBuffer();
        write(buffer, value);
        return buffer;
    }

    /**
     * @param hex lowercase hexadecimal ASCII digits.
     * @return the number that they give.
     */
    public static int hexTo(byte[] hex) {
        // Counterpart of the CHAR encoding in write, which stores a character as its lowercase hex
        // code, so the ASCII bytes "61" give 97.
        return Integer.parseInt(new String(hex, StandardCharsets.US_ASCII), 16);
    }

    private static void put(ByteBuilder out, byte... bytes) {
        out.incr(bytes.length);
        for (byte b : bytes) out.add(b);
    }

    private static void write(ByteBuilder out, Object v) throws IllegalSerializationTypeException,
            IllegalAccessException {
        // Null has no payload, only its symbol and the -127 terminator.
        if (v == null) put(out, SerializeType.NULL.symbol, (byte) -127);
        else if (v.getClass().isArray()) {
            // Each element is preceded by -126 and written recursively, so an int[] becomes a
            // sequence of INT records and nested arrays nest.
            int length = Array.getLength(v);
            put(out, SerializeType.ARRAY.symbol);
            writeNumber(out, SerializeType.INT, length);
            for (int i = 0; i < length; i++) {
                put(out, (byte) -126);
                write(out, Array.get(v, i));
            }
        } else if (v instanceof Integer i) writeNumber(out, SerializeType.INT, i);
        else if (v instanceof Short s) writeNumber(out, SerializeType.SHORT, s);
        else if (v instanceof Long l) writeNumber(out, SerializeType.LONG, l);
        else if (v instanceof Byte b) put(out, SerializeType.BYTE.symbol, b, (byte) -127);
        else if (v instanceof Boolean b) put(out, SerializeType.BOOL.symbol, (byte) (b ? 1 : 0), (byte) -127);
        else if (v instanceof Character c) {
            put(out, SerializeType.CHAR.symbol);
            // Hex digits are ASCII and therefore positive bytes, so they cannot be mistaken for
            // the negative markers.
            put(out, Integer.toHexString(c).getBytes(StandardCharsets.US_ASCII));
            put(out, (byte) -127);
        } else if (v instanceof String s) {
            put(out, SerializeType.STRING.symbol);
            // The string's characters go in as a nested array of CHAR records, closed by -125.
            write(out, s.toCharArray());
            put(out, (byte) -125);
        } else if (v instanceof SerializeAccess) writeClass(out, v);
        else throw new IllegalSerializationTypeException(v.getClass().getName());
    }

    /**
     * Symbol, sign (0 zero, 1 negative, 2 positive), the magnitude in base-128 digits, most significant first, -127.
     */
    private static void writeNumber(ByteBuilder out, SerializeType type, long v) {
        // Ten 7-bit digits cover all 64 bits, since 9 digits give only 63.
        byte[] digits = new byte[10];
        int n = 0;
        // For Long.MIN_VALUE, -v overflows back to itself, and the unsigned shift then reads its
        // bits as 2^63, which is the correct magnitude. For example, 300 = 2*128 + 44 gives digits
        // [44, 2], and then INT, 2, 2, 44, -127 is written; for 0 the loop never runs, giving
        // symbol, 0, -127.
        for (long m = v < 0 ? -v : v; m != 0; m >>>= 7) digits[n++] = (byte) (m & 127);
        put(out, type.symbol, (byte) (v == 0 ? 0 : v < 0 ? 1 : 2));
        while (n > 0) put(out, digits[--n]);
        put(out, (byte) -127);
    }

    private static void writeClass(ByteBuilder out, Object v) throws IllegalSerializationTypeException,
            IllegalAccessException {
        List<Field> fields = new ArrayList<>();
        for (Field f : v.getClass().getDeclaredFields()) {
            int mod = f.getModifiers();
            // Skips static and @Ignore fields, and skips transient fields unless they are marked
            // @TrySerialize.
            if (Modifier.isStatic(mod) || f.isAnnotationPresent(Ignore.class)
                    || Modifier.isTransient(mod) && !f.isAnnotationPresent(TrySerialize.class)) continue;
            fields.add(f);
        }
        // The field count is stored in a single byte after the CLASS symbol.
        put(out, SerializeType.CLASS.symbol, (byte) fields.size());
        // The name uses the default charset and ends at -124. Each field name ends at -123, and
        // -122 closes the name list; values then follow in the same order, each ended by -121. The
        // reader sets fields by name, so it does not depend on the order of getDeclaredFields.
        put(out, v.getClass().getName().getBytes());
        put(out, (byte) -124);
        for (Field f : fields) {
            put(out, f.getName().getBytes());
            put(out, (byte) -123);
        }
        put(out, (byte) -122);
        for (Field f : fields) {
            f.setAccessible(true);
            write(out, f.get(v));
            put(out, (byte) -121);
        }
        put(out, (byte) -127);
    }
}
