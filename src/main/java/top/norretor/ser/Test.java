/*
 * Prints the bytes Serializer produces for each of a series of values, then the value Builder
 * rebuilds from them. The values are an int, an array of nulls, an int array, a long, a boolean, a
 * char, a char array, a UTF-8 byte array, a String and a StringInfo instance. Scalars and objects
 * are rebuilt with Builder.getInstance(...).build. Typed arrays use
 * Builder.arraySupport(...).buildArray, whose safelyBuild accepts only bytes whose first byte maps
 * to ARRAY and throws UnsupportedOperationException for anything else.
 */
package top.norretor.ser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import top.norretor.ser.lang.BadSerializationFormatException;
import top.norretor.ser.lang.Builder;
import top.norretor.ser.lang.ClassRegisterException;
import top.norretor.ser.lang.IllegalSerializationTypeException;
import top.norretor.ser.lang.SerializeAccess;
import top.norretor.ser.lang.Serializer;
import top.norretor.ser.lang.StringInfo;

public final class Test {
    public static void main(String[] args) throws BadSerializationFormatException,
            IllegalSerializationTypeException, IllegalAccessException, ClassRegisterException, NoSuchFieldException, InstantiationException {
        // The int literal is autoboxed to Integer before it reaches the Serializer.
        final Serializer s = new Serializer(114514);
        byte[] bb = s.serialize().buildAndClose();
        System.out.println("Serialize int 114514:" + Arrays.toString(bb));
        Builder<Integer> b = Builder.getInstance(Integer.class);
        System.out.println("Deserialize result:" + b.build(bb));

        final Serializer ss = new Serializer(new Test[]{null, null, null, null});
        // serialize() is called again for each use: build() produces the printed copy and
        // buildAndClose() produces the bytes that are rebuilt.
        System.out.println("Serialize array([null, null, null, null]):" + Arrays.toString(ss.serialize().build()));
        // A plain Builder for Object[] reaches the ARRAY case of safelyBuild, which calls
        // readArray without an element class, unlike ArrayBuilder, which passes its clz.
        System.out.println("Deserialize result:" + Arrays.toString(Builder.getInstance(Object[].class).build(ss.serialize().buildAndClose())));

        final byte[] a0 = new Serializer(new int[]{1, 1, 4, 5, 1, 4, 1919810}).serialize().buildAndClose();
        System.out.println("Serialize array([1, 1, 4, 5, 1, 4, 1919810]):" + Arrays.toString(a0));
        // arraySupport takes the boxed class Integer, so buildArray is typed as Integer[] even
        // though the input was an int[], and Arrays.toString picks its Object[] overload.
        System.out.println("Deserialize result:" + Arrays.toString(Builder.arraySupport(Integer.class).buildArray(a0)));

        final byte[] a1 = new Serializer(1145141919810L).serialize().buildAndClose();
        System.out.println("Serialize long(1145141919810L):" + Arrays.toString(a1));
        System.out.println("Deserialize result:" + Builder.getInstance(Long.class).build(a1));

        final byte[] a2 = new Serializer(true).serialize().buildAndClose();
        System.out.println("Serialize boolean(true):" + Arrays.toString(a2));
        System.out.println("Deserialize result:" + Builder.getInstance(Boolean.class).build(a2));

        final byte[] a3 = new Serializer('操').serialize().buildAndClose();
        System.out.println("Serialize char('操'):" + Arrays.toString(a3));
        System.out.println("Deserialize result:" + Builder.getInstance(Character.class).build(a3));

        final byte[] a4 = new Serializer(new char[]{'云', '母', '飞', '妈'}).serialize().buildAndClose();
        System.out.println("Serialize char array(['云', '母', '飞', '妈']):" + Arrays.toString(a4));
        System.out.println("Deserialize result:" + Arrays.toString(Builder.arraySupport(Character.class).buildArray(a4)));

        final byte[] a5 = new Serializer("在小游戏里摔死的安洁可以从不莱梅排到莫斯科".getBytes(StandardCharsets.UTF_8)).serialize().buildAndClose();
        System.out.println("Serialize utf-8 byte array of \"在小游戏里摔死的安洁可以从不莱梅排到莫斯科\":" + Arrays.toString(a5));
        // decode is a Byte[]. The loop below unboxes each element into a primitive byte[] so that
        // new String can decode the bytes.
        final var decode = Builder.arraySupport(Byte.class).buildArray(a5);
        final byte[] strBytes = new byte[decode.length];
        for (int i = 0; i < decode.length; i++)
            strBytes[i] = decode[i];
        System.out.println("Deserialize result:" + new String(strBytes));

        final byte[] a6 = new Serializer("幽幽子sama斯哈斯哈").serialize().buildAndClose();
        System.out.println("Serialize String(\"幽幽子sama斯哈斯哈\"):" + Arrays.toString(a6));
        System.out.println("Deserialize result:" + Builder.getInstance(String.class).build(a6));

        // A StringInfo built from bytes and a charset exercises the class-instance path rather
        // than one of the primitive or String readers.
        final StringInfo instance = new StringInfo("fuck".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        final byte[] a7 = new Serializer(instance).serialize().buildAndClose();
        System.out.println("Serialize class instance(" + Objects.toString(instance, null) + "):" + Arrays.toString(a7));
        System.out.println("Deserialize result:" + Builder.getInstance(StringInfo.class).build(a7));
    }

    private static boolean extended(Class<?> clz) {
        return Arrays.stream(clz.getInterfaces())
                .anyMatch(c -> c == SerializeAccess.class);
    }
}
