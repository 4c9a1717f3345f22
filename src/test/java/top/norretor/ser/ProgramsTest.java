/*
 * Runs sample programs with System.out captured and checks their printed results, the files they
 * write, and a two-object round trip through Serializer and Builder.
 */
package top.norretor.ser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import top.norretor.ser.lang.Builder;
import top.norretor.ser.lang.Serializer;

class ProgramsTest {
    interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 buffer and restores it in finally, so a throwing program does
     * not leave the output redirected; autoflush makes sure the buffer holds every println.
     */
    static String output(Main main) throws Exception {
        var out = System.out;
        var bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void testMainPrintsEachValueBack() throws Exception {
        String printed = output(() -> top.norretor.ser.Test.main(new String[0]));
        // Each expected value must appear as the whole remainder of a line that starts with the
        // result prefix.
        for (String value : new String[]{"114514", "[null, null, null, null]", "[1, 1, 4, 5, 1, 4, 1919810]",
                "1145141919810", "true", "操", "[云, 母, 飞, 妈]", "在小游戏里摔死的安洁可以从不莱梅排到莫斯科", "幽幽子sama斯哈斯哈",
                "StringInfo{data=[102, 117, 99, 107], charset=null}"})
            assertTrue(printed.contains("Deserialize result:" + value + "\n"), value);
    }

    @Test
    void serialTestMainWritesItsFiles() throws Exception {
        // These files are relative to the working directory and are deleted in finally, so a
        // failed run does not leave them behind for the next one.
        Path[] files = {Path.of("serial-test.jdk"), Path.of("serial-test.ser"), Path.of("text.ser")};
        try {
            assertTrue(output(() -> SerialTest.main(new String[0])).contains("Chaco Canyon\n"));
            for (Path file : files) assertTrue(Files.size(file) > 0, file.toString());
        } finally {
            for (Path file : files) Files.deleteIfExists(file);
        }
    }

    @Test
    void serialTestRoundTrips() throws Exception {
        // A chain of two objects whose tail link is null, so the check also covers a nested object
        // and a null field.
        var s = Builder.getInstance(SerialTest.class)
                .build(new Serializer(new SerialTest(114514, new SerialTest(1919810, null))).serialize().build());
        assertEquals(114514, s.val);
        assertEquals(1919810, s.next.val);
        assertNull(s.next.next);
    }
}
