/*
 * Serializes values, reads them back through Builder, and compares the results, covering scalars,
 * arrays and an unsupported type.
 */
package top.norretor.ser.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SerializerTest {
    static byte[] bytesOf(Object value) throws Exception {
        // buildAndClose resets the builder after copying, which is harmless here because the
        // buffer is not used again.
        return new Serializer(value).serialize().buildAndClose();
    }

    static Object roundTrip(Object value) throws Exception {
        return Builder.getInstance(Object.class).build(bytesOf(value));
    }

    @Test
    void eachKindRoundTrips() throws Exception {
        // These cover multi-digit, negative and zero numbers, Long.MIN_VALUE whose negation
        // overflows, a byte equal to the -127 marker, and a non-ASCII char, string and null.
        for (Object value : new Object[]{114514, -300, 0, Long.MIN_VALUE, (byte) -127, true, '操', "幽幽子sama斯哈", null})
            assertEquals(value, roundTrip(value));
    }

    @Test
    void arraysRoundTrip() throws Exception {
        assertArrayEquals(new Object[4], Builder.getInstance(Object[].class).build(bytesOf(new Object[4])));
        // A String[] was written, but the expected inner array is an Object[].
        assertArrayEquals(new Object[]{"幽幽", new Object[]{"a"}},
                Builder.getInstance(Object[].class).build(bytesOf(new Object[]{"幽幽", new String[]{"a"}})));
        // An int[] is written as INT records and read back into a boxed Integer[].
        assertArrayEquals(new Integer[]{1, -4, 1919810},
                Builder.arraySupport(Integer.class).buildArray(bytesOf(new int[]{1, -4, 1919810})));
        assertArrayEquals(new Character[]{'云', 'a'}, Builder.arraySupport(Character.class).buildArray(bytesOf(new char[]{'云', 'a'})));
        // These byte values equal the -127 and -126 marker bytes, yet they still round-trip.
        assertArrayEquals(new Byte[]{-127, -126, -127},
                Builder.arraySupport(Byte.class).buildArray(bytesOf(new byte[]{-127, -126, -127})));
        assertArrayEquals(new byte[]{-127, -126, -127}, BuilderSuppuration.accessBytes(bytesOf(new byte[]{-127, -126, -127})));
    }

    @Test
    void refusesWhatHasNoSerializedForm() {
        // A plain Object is not a SerializeAccess, so write has no branch for it.
        assertThrows(IllegalSerializationTypeException.class, () -> bytesOf(new Object()));
    }
}
