/*
 * Decodes values from a tagged byte format: each reader checks the leading symbol from
 * Serializer.SerializeType, then parses the body up to a marker byte such as -127, -125 or -121.
 * Arrays hold an INT length followed by elements each introduced by -126, and class values hold a
 * name, field names and field values that Environment.buildInstance turns into an instance. endOf
 * measures a value by its structure rather than by searching for a marker, because a value's own
 * bytes may equal a marker. The generic readArray, accessBytes and accessFieldValues rely on
 * endOf, while accessChars and readChar cut at the first -127. Nested values are dispatched
 * through readArrayElement or autoBuild to the two shared Builder fields.
 */
package top.norretor.ser.lang;

import java.lang.reflect.Array;
import java.util.Arrays;

final class BuilderSuppuration {

    private BuilderSuppuration() {
    }

    /**
     * Created once when the class loads and shared by readArrayElement and autoBuild for every
     * nested value whose first byte is the ARRAY symbol.
     */
    private static Builder.ArrayBuilder objectArrayBuilder = Builder.arraySupport(Object.class);

    /**
     * Shared by readArrayElement and autoBuild for nested values that do not start with the ARRAY
     * symbol.
     */
    private static Builder objectBuilder = Builder.getInstance(Object.class);

    /**
     * Expects the ARRAY symbol, a complete INT length ending at its -127, then each element
     * preceded by -126. The array is created with elementClass as its component type, so storing a
     * decoded element of another class throws ArrayStoreException despite the unchecked cast.
     */
    static <ELE> ELE[] readArray(byte[] bb, Class<ELE> elementClass) throws BadSerializationFormatException, IllegalSerializationTypeException, ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
        var reader = new Builder.ByteReader();
        reader.bb = bb;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.ARRAY.symbol) throw new IllegalSerializationTypeException();
        Serializer.ByteBuilder sbb = new Serializer.ByteBuilder();
        byte cur;
        // The length is copied together with its closing -127 so readInt sees a whole INT value;
        // the first -127 after the ARRAY symbol is taken as the length's end.
        while (true) {
            // Input that ends before the length's -127 is reported as
            // IllegalSerializationTypeException.
            if (!reader.hasNext()) throw new IllegalSerializationTypeException();
            if ((cur = reader.next()) == -127) {
                sbb.incr(1);
                sbb.add(cur);
                break;
            } else {
                sbb.incr(1);
                sbb.add(cur);
            }
        }

        // For example, the length bytes INT, 2, 3, -127 give 3, so three elements are read.
        int length = readInt(sbb.buildAndClose());
        ELE[] arr = (ELE[]) Array.newInstance(elementClass, length);
        int i = 0;
        while (i < arr.length) {
            sbb = new Serializer.ByteBuilder();

            // Each element must be introduced by -126, otherwise the format is rejected.
            if (reader.next() != -126) throw new BadSerializationFormatException();

            // endOf starts at the byte after the -126 and returns the index of the element's last
            // byte, so an element holding a -127 or -126 inside, such as a BYTE value of -127, is
            // copied whole instead of being cut at that byte.
            int end = endOf(bb, reader.cur + 1);
            for (; ; ) {
                if (!reader.hasNext()) throw new BadSerializationFormatException();
                cur = reader.next();
                // The byte at end is added before breaking, so the copy runs from the element's
                // type symbol to its last byte inclusive.
                if (reader.cur == end) {
                    sbb.incr(1);
                    sbb.add(cur);
                    break;
                } else {
                    sbb.incr(1);
                    sbb.add(cur);
                }
            }
            arr[i] = (ELE) readArrayElement(sbb.buildAndClose());
            i++;
        }
        return arr;
    }

    /**
     * Used for serializable object array, which must support {@link Object#getClass()} method.
     *
     * @param bytes the bytes of the object to be read from.
     * @return the object.
     * @throws IllegalSerializationTypeException An object's element array is not serializable.
     */
    static Object readArrayElement(byte[] bytes) throws IllegalSerializationTypeException, BadSerializationFormatException, ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
        // The first byte selects the type; a symbol missing from Environment.TYPES is rejected
        // here rather than handed to a builder.
        var type = Environment.TYPES.get(bytes[0]);
        if (type == null) throw new IllegalSerializationTypeException();
        if (type == Serializer.SerializeType.ARRAY) return objectArrayBuilder.buildArray(bytes);
        else return objectBuilder.build(bytes);
    }

    /**
     * The layout is exactly the BYTE symbol, one value byte and -127; the value is taken by
     * position, so it may itself be -127.
     */
    static Byte readByte(byte[] bb) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bb;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.BYTE.symbol) throw new IllegalSerializationTypeException();
        var bit = reader.next();
        if (!reader.hasNext() || reader.next() != -127)
            throw new BadSerializationFormatException();
        return bit;
    }

    /**
     * The layout is the STRING symbol, a char array in the form accessChars reads, then -125.
     * Dropping the first and last byte gives the array, e.g. for 10 input bytes, indices 1 to 8
     * are copied.
     */
    static String readUtfString(byte[] bits) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bits;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.STRING.symbol) throw new IllegalSerializationTypeException();
        byte[] cpy = new byte[bits.length - 2];
        System.arraycopy(bits, 1, cpy, 0, bits.length - 2);
        if (bits[bits.length - 1] == -125) return new String(accessChars(cpy));
        else throw new BadSerializationFormatException();
    }

    /**
     * Uses readInt's encoding with a short accumulator; the compound assignments narrow to short
     * at each step, so a magnitude beyond the short range wraps instead of failing.
     */
    static Short readShort(byte[] bits) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bits;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.SHORT.symbol) throw new IllegalSerializationTypeException();
        short v = 0;
        byte next = reader.next(), cur;
        boolean negative;
        switch (next) {
            case 0 -> {
                return 0;
            }
            case 2 -> negative = false;
            case 1 -> negative = true;
            default -> throw new BadSerializationFormatException();
        }
        for (; ; ) {
            if (!reader.hasNext()) throw new BadSerializationFormatException();
            if ((cur = reader.next()) == -127) return negative ? (short) (v * -1) : v;
            v += cur;
            if (reader.hasNext() && reader.predict() != -127) v *= 128;
        }
    }

    /**
     * Deprecated, always returns {@code null}.
     */
    @Deprecated
    static StringInfo readString(byte[] bits) throws BadSerializationFormatException, IllegalSerializationTypeException {
        return null;
    }

    /**
     * Framed like the generic readArray, but each element is cut at its first -127 instead of
     * being measured with endOf, which matches readChar, whose digits also end at the first -127.
     * Every element must begin with the CHAR symbol.
     */
    static char[] accessChars(byte[] bits) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bits;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.ARRAY.symbol) throw new IllegalSerializationTypeException();
        Serializer.ByteBuilder sbb = new Serializer.ByteBuilder();
        byte cur;
        while (true) {
            if (!reader.hasNext()) throw new IllegalSerializationTypeException();
            if ((cur = reader.next()) == -127) {
                sbb.incr(1);
                sbb.add(cur);
                break;
            } else {
                sbb.incr(1);
                sbb.add(cur);
            }
        }

        int length = readInt(sbb.buildAndClose());
        char[] arr = new char[length];
        int i = 0;
        while (i < arr.length) {
            sbb = new Serializer.ByteBuilder();

            if (reader.next() != -126) throw new BadSerializationFormatException();

            for (; ; ) {
                if (!reader.hasNext()) throw new BadSerializationFormatException();
                if ((cur = reader.next()) == -127) {
                    sbb.incr(1);
                    sbb.add(cur);
                    break;
                } else {
                    sbb.incr(1);
                    sbb.add(cur);
                }
            }
            arr[i] = readChar(sbb.buildAndClose());
            i++;
        }
        return arr;
    }

    /**
     * Decodes an ARRAY of BYTE values into a primitive byte[]; endOf measures each element because
     * a byte value of -127 would otherwise end it one byte early.
     */
    @Deprecated
    static byte[] accessBytes(byte[] bits) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bits;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.ARRAY.symbol) throw new IllegalSerializationTypeException();
        Serializer.ByteBuilder sbb = new Serializer.ByteBuilder();
        byte cur;
        while (true) {
            if (!reader.hasNext()) throw new IllegalSerializationTypeException();
            if ((cur = reader.next()) == -127) {
                sbb.incr(1);
                sbb.add(cur);
                break;
            } else {
                sbb.incr(1);
                sbb.add(cur);
            }
        }

        int length = readInt(sbb.buildAndClose());
        byte[] arr = new byte[length];
        int i = 0;
        while (i < arr.length) {
            sbb = new Serializer.ByteBuilder();

            if (reader.next() != -126) throw new BadSerializationFormatException();

            int end = endOf(bits, reader.cur + 1);
            for (; ; ) {
                if (!reader.hasNext()) throw new BadSerializationFormatException();
                cur = reader.next();
                if (reader.cur == end) {
                    sbb.incr(1);
                    sbb.add(cur);
                    break;
                } else {
                    sbb.incr(1);
                    sbb.add(cur);
                }
            }
            // readByte returns a Byte, which is unboxed when stored.
            arr[i] = readByte(sbb.buildAndClose());
            i++;
        }
        return arr;
    }

    /**
     * The layout is the BOOL symbol, 0 for false or 1 for true, then -127; any other value byte is
     * rejected.
     */
    static Boolean readBoolean(byte[] bb) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bb;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.BOOL.symbol) throw new IllegalSerializationTypeException();
        boolean r;
        var next = reader.next();
        if (next == 0) r = false;
        else if (next == 1) r = true;
        else throw new BadSerializationFormatException();
        if (!reader.hasNext() || reader.next() != -127)
            throw new BadSerializationFormatException();
        return r;
    }

    /**
     * The bytes between the CHAR symbol and the first -127 go to Serializer.hexTo, whose result is
     * cast to char; input with no -127 is rejected.
     */
    static Character readChar(byte[] bb) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bb;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.CHAR.symbol) throw new IllegalSerializationTypeException();
        Serializer.ByteBuilder sbb = new Serializer.ByteBuilder();
        byte cur;
        for (; ; ) {
            if (!reader.hasNext()) throw new BadSerializationFormatException();
            if ((cur = reader.next()) == -127) {
                return (char) Serializer.hexTo(sbb.buildAndClose());
            } else {
                sbb.incr(1).add(cur);
            }
        }
    }

    /**
     * Reads an array of objects, each element built by {@link #autoBuild(byte[])}.
     *
     * @param bits the serialized array.
     * @return the read array.
     */
    static Object readArray(byte[] bits) throws BadSerializationFormatException,
            IllegalSerializationTypeException, ClassRegisterException, NoSuchFieldException,
            IllegalAccessException, InstantiationException {
        // Framed like the generic readArray, but fills a plain Object[] through autoBuild, so no
        // component type limits the elements and a symbol absent from Environment.TYPES reaches
        // objectBuilder instead of being rejected.
        var reader = new Builder.ByteReader();
        reader.bb = bits;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.ARRAY.symbol) throw new IllegalSerializationTypeException();
        Serializer.ByteBuilder sbb = new Serializer.ByteBuilder();
        byte cur;
        while (true) {
            if (!reader.hasNext()) throw new IllegalSerializationTypeException();
            if ((cur = reader.next()) == -127) {
                sbb.incr(1);
                sbb.add(cur);
                break;
            } else {
                sbb.incr(1);
                sbb.add(cur);
            }
        }

        int length = readInt(sbb.buildAndClose());
        Object[] arr = new Object[length];
        int i = 0;
        while (i < arr.length) {
            sbb = new Serializer.ByteBuilder();

            if (reader.next() != -126) throw new BadSerializationFormatException();

            int end = endOf(bits, reader.cur + 1);
            for (; ; ) {
                if (!reader.hasNext()) throw new BadSerializationFormatException();
                cur = reader.next();
                if (reader.cur == end) {
                    sbb.incr(1);
                    sbb.add(cur);
                    break;
                } else {
                    sbb.incr(1);
                    sbb.add(cur);
                }
            }
            arr[i] = autoBuild(sbb.buildAndClose());
            i++;
        }
        return arr;
    }

    /**
     * Only the NULL symbol is checked; no further bytes are read, and the result is null whatever
     * S is.
     */
    static <S> S readNullptr(byte[] bs) throws BadSerializationFormatException, IllegalSerializationTypeException {
        var reader = new Builder.ByteReader();
        reader.bb = bs;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.NULL.symbol()) throw new IllegalSerializationTypeException();
        return null;
    }

    /**
     * Same encoding as readInt, accumulated in a long.
     */
    static Long readLong(byte[] vs) throws IllegalSerializationTypeException, BadSerializationFormatException {
        var reader = new Builder.ByteReader();
        reader.bb = vs;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.LONG.symbol()) throw new IllegalSerializationTypeException();
        long v = 0;
        byte next = reader.next(), cur;
        boolean negative;
        switch (next) {
            case 0 -> {
                return 0L;
            }
            case 2 -> negative = false;
            case 1 -> negative = true;
            default -> throw new BadSerializationFormatException();
        }
        for (; ; ) {
            if (!reader.hasNext()) throw new BadSerializationFormatException();
            if ((cur = reader.next()) == -127) return negative ? v * -1 : v;
            v += cur;
            if (reader.hasNext() && reader.predict() != -127) v *= 128;
        }
    }

    /**
     * The layout is the INT symbol, a sign byte (0 zero, 2 positive, 1 negative), base-128 digits
     * with the most significant first, then -127.
     */
    static Integer readInt(byte[] vs) throws IllegalSerializationTypeException, BadSerializationFormatException {
        var reader = new Builder.ByteReader();
        reader.bb = vs;
        if (!reader.hasNext()) throw new BadSerializationFormatException();
        var head = reader.next();
        if (head != Serializer.SerializeType.INT.symbol()) throw new IllegalSerializationTypeException();
        int v = 0;
        byte next = reader.next(), cur;
        boolean negative;
        switch (next) {
            // A zero sign returns at once without reading further; endOf still scans such a value
            // up to its first -127.
            case 0 -> {
                return 0;
            }
            case 2 -> negative = false;
            case 1 -> negative = true;
            default -> throw new BadSerializationFormatException();
        }
        for (; ; ) {
            if (!reader.hasNext()) throw new BadSerializationFormatException();
            if ((cur = reader.next()) == -127) return negative ? v * -1 : v;
            v += cur;
            // Scaling only when another byte follows and predict() does not return -127 leaves the
            // last digit unscaled: for INT, 1, 2, 3, -127, v becomes 2, then 256, then 259, and
            // the sign byte 1 makes the result -259.
            if (reader.hasNext() && reader.predict() != -127) v *= 128;
        }
    }

    /**
     * Reads an object, and the objects in its fields.
     *
     * @param bits the serialized bytes
     * @param <S>  the type of the object.
     * @return the instance
     * @throws BadSerializationFormatException      Miss begin or ending signal.
     * @throws IllegalSerializationTypeException    A class' object must begin with class tag.
     * @throws NoSuchFieldException                 SHOULD NEVER happen.
     * @throws InstantiationException               the class is an interface or abstract class.
     * @throws IllegalAccessException               SHOULD NEVER happen (in most cases).
     * @throws ClassRegisterException               Class not found.
     */
    static <S> S readClass(byte[] bits) throws BadSerializationFormatException,
            IllegalSerializationTypeException, ClassRegisterException, NoSuchFieldException, IllegalAccessException,
            InstantiationException {
        // Inputs shorter than four bytes are rejected before any marker search.
        int len = bits.length;
        if (len < 4) throw new BadSerializationFormatException();
        // The layout is the CLASS symbol, a field-count byte, the class name, -124, each field
        // name ending in -123, -122, each field value ending in -121, and a closing -127.
        if (bits[0] != Serializer.SerializeType.CLASS.symbol || bits[len - 1] != -127)
            throw new IllegalSerializationTypeException();
        // fieldAmount comes from a single signed byte, so it is at most 127.
        int fstart = -1, fend = -1, vstart = -1, vend = -1, index = 0, fieldAmount = bits[1];
        /* Class name */
        var builder = new Serializer.ByteBuilder();
        // The class name runs from index 2 to the first -124 and is decoded by new String with the
        // platform default charset.
        for (int i = 2; i < bits.length; i++) {
            var bit = bits[i];
            if (bit == -124) break;
            builder.incr(1).add(bit);
        }
        String className = new String(builder.buildAndClose());
        Class<S> clz;
        try {
            // The name must be loadable by Class.forName; failure is wrapped in
            // ClassRegisterException.
            clz = (Class<S>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ClassRegisterException(e);
        }

        // locate the field name and field value sections; past -122, only the values' closing -121 is a marker
        for (var bit : bits) {
            // Before -122 each marker overwrites its slot, so fstart and fend hold the last -124
            // and the last -123 in front of -122, and vend holds the last -121 in the input, which
            // sits just before the closing -127 when there are fields.
            if (vstart == -1 || bit == -121) switch (bit) {
                case -124 -> fstart = index;
                case -123 -> fend = index;
                case -122 -> vstart = index;
                case -121 -> vend = index;
            }
            ++index;
        }
        var fieldNames = accessFieldNames(bits, fstart, fend, fieldAmount);

        var fieldValues = accessFieldValues(bits, vstart, vend, fieldAmount);

        // Names and values are paired by position, so the i-th name goes with the i-th value.
        Environment.FieldRef[] references = new Environment.FieldRef[fieldAmount];
        for (int i = 0; i < fieldAmount; i++) {
            references[i] = new Environment.FieldRef(fieldNames[i], fieldValues[i]);
        }
        return Environment.buildInstance(clz, references);
    }

    /**
     * Splits the bytes from start + 1 to end at each -123, one name per terminator; for example,
     * -124, 'a', -123, 'b', 'c', -123 yields "a" and "bc".
     */
    private static String[] accessFieldNames(byte[] oriBytes, int start, int end, int size) {
        var names = new String[size];
        int index = 0;
        var builder = new Serializer.ByteBuilder();
        for (int i = start + 1; i <= end; i++) {
            var bit = oriBytes[i];
            if (bit == -123) {
                // A fresh builder for each name keeps one name's bytes out of the next.
                names[index++] = new String(builder.build());
                builder.clear();
                builder = new Serializer.ByteBuilder();
            } else {
                builder.incr(1).add(bit);
            }
        }
        return names;
    }

    /**
     * Walks from the byte after -122 to end, with first holding the index where the current value
     * begins.
     */
    private static Object[] accessFieldValues(byte[] oriBytes, int start, int end, int size) throws ClassRegisterException, BadSerializationFormatException, NoSuchFieldException, IllegalSerializationTypeException, IllegalAccessException, InstantiationException {
        var values = new Object[size];
        var builder = new Serializer.ByteBuilder();
        int index = 0, first = start + 1;
        for (int i = start + 1; i <= end; i++) {
            var bit = oriBytes[i];
            // A -121 ends a value only when it sits right after the last byte endOf finds for that
            // value, so a -121 inside a value, such as a BYTE of -121, is kept as data. For
            // example, a value at 10 whose endOf is 12 ends at the -121 at 13, and the next value
            // begins at 14.
            if (bit == -121 && i == endOf(oriBytes, first) + 1) {
                values[index++] = autoBuild(builder.build());
                builder.clear();
                builder = new Serializer.ByteBuilder();
                first = i + 1;
            } else {
                builder.incr(1).add(bit);
            }
        }
        return values;
    }

    /**
     * Only the ARRAY symbol is tested; every other first byte, known or not, goes to
     * objectBuilder.
     */
    static Object autoBuild(byte[] bits) throws BadSerializationFormatException, IllegalSerializationTypeException, ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
        if (bits[0] == Serializer.SerializeType.ARRAY.symbol) return objectArrayBuilder.buildArray(bits);
        return objectBuilder.build(bits);
    }

    /**
     * Follows the parts of the value that begins at {@code start}, for the bytes inside a value may equal the
     * terminators and markers.
     *
     * @return the index of the value's last byte.
     */
    static int endOf(byte[] bits, int start) throws BadSerializationFormatException,
            IllegalSerializationTypeException {
        // Reading past the input end raises ArrayIndexOutOfBoundsException, which becomes
        // BadSerializationFormatException, so truncated data fails here rather than yielding a
        // wrong index.
        try {
            int i = start + 1;
            // A symbol missing from Environment.TYPES is treated as NULL and therefore scanned up
            // to its first -127.
            switch (Environment.TYPES.getOrDefault(bits[start], Serializer.SerializeType.NULL)) {
                // Symbol, value, -127: the value is skipped by position, so the result is start +
                // 2 even if the value is -127.
                case BYTE, BOOL -> i++;
                // A string is its char array plus the -125 that follows it.
                case STRING -> i = endOf(bits, i) + 1;
                case ARRAY -> {
                    // i first lands on the length's -127, and each element starts two bytes on,
                    // past its -126. For example, ARRAY at 0 with the length INT, 2, 2, -127 at 1
                    // to 4 has BYTE elements at 6 to 8 and 10 to 12, so 12 is returned; a
                    // zero-length array ends at the length's -127.
                    i = endOf(bits, i);
                    for (int n = readInt(Arrays.copyOfRange(bits, start + 1, i + 1)); n > 0; n--)
                        i = endOf(bits, i + 2);
                }
                case CLASS -> {
                    // Skips the count byte and the name section up to -122, steps over each value
                    // and its -121, then over the closing -127, whose index is returned; with no
                    // fields that is the byte right after -122.
                    int fieldAmount = bits[i++];
                    while (bits[i] != -122) i++;
                    for (int n = 0; n < fieldAmount; n++) i = endOf(bits, i + 1) + 1;
                    i++;
                }
                // numbers, chars, null, and symbols that their reader refuses, end at the first -127
                default -> {
                    while (bits[i] != -127) i++;
                }
            }
            return i;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new BadSerializationFormatException(e);
        }
    }
}
