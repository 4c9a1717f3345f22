/*
 * Feeds Builder both serializer output and hand-made byte arrays, and checks the package rule that
 * Environment enforces.
 */
package top.norretor.ser.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static top.norretor.ser.lang.SerializerTest.bytesOf;

import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EnvironmentTest {
    @Test
    void objectRoundTripsWithoutItsIgnoredField() throws Exception {
        // its bytes hold each of the class markers -124..-121
        byte[] data = "公文处理了".getBytes(StandardCharsets.UTF_8);
        // After reading, charset is asserted null, so that field is not carried through the bytes.
        var info = Builder.getInstance(StringInfo.class).build(bytesOf(new StringInfo(data, StandardCharsets.UTF_8)));
        assertArrayEquals(data, info.data);
        assertNull(info.charset);
    }

    @Test
    void shortRoundTrips() throws Exception {
        assertEquals((short) -1000, Builder.getInstance(Short.class).build(bytesOf((short) -1000)));
    }

    @Test
    void readersRefuseBadInput() {
        var builder = Builder.getInstance(Object.class);
        byte noClass = Serializer.SerializeType.CLASS.symbol;
        // The class record names the class "x", which cannot be resolved.
        assertThrows(ClassRegisterException.class, () -> builder.build(new byte[]{noClass, 0, 'x', -124, -122, -127}));
        byte i = Serializer.SerializeType.INT.symbol, b = Serializer.SerializeType.BOOL.symbol;
        // INT, positive sign, one digit 5, but no -127 terminator.
        assertThrows(BadSerializationFormatException.class, () -> builder.build(new byte[]{i, 2, 5}));
        // A BOOL byte other than 0 or 1.
        assertThrows(BadSerializationFormatException.class, () -> builder.build(new byte[]{b, 5, -127}));
        // 100 is not the symbol of any SerializeType.
        assertThrows(IllegalSerializationTypeException.class, () -> builder.build(new byte[]{100, 0, 0, -127}));
    }

    @Test
    void onlyThisPackageIsPackaged() {
        // Builder shares Environment's package, while String lives in java.lang.
        assertDoesNotThrow(() -> Environment.checkExtensionIsPackaged(Builder.class));
        assertThrows(InvalidClassException.class, () -> Environment.checkExtensionIsPackaged(String.class));
    }
}
