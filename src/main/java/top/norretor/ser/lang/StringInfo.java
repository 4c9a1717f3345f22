package top.norretor.ser.lang;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

import top.norretor.ser.annotation.Ignore;

/**
 * This is a inner class, or a kind of {@code JavaBean}, which can package a data-byte array and the character set
 * for serialization.
 */
public final class StringInfo implements SerializeAccess, Serializable {
    public final byte[] data;

    /**
     * If you want to serialize the object, you need to coding a {@link SerializeAccess}'s implement-object, I guess.
     * && in this case, your object should be well serialized.
     */
    @Ignore
    public final transient Charset charset;

    /**
     * charset is transient, so an instance restored by Java serialization has a null charset,
     * which cannot decode data here.
     */
    public static String toString(StringInfo info) {
        return new String(info.data, info.charset);
    }

    /**
     * The array is stored as given, so later changes by the caller show through.
     */
    public StringInfo(byte[] data, Charset charset) {
        this.data = data;
        this.charset = charset;
    }

    @Override
    public String toString() {
        return "StringInfo{" +
                "data=" + Arrays.toString(data) +
                ", charset=" + charset +
                '}';
    }
}
