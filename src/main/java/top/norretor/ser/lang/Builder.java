package top.norretor.ser.lang;

import java.io.InvalidClassException;

/**
 * The more safe and readable byte array reader.
 *
 * @see Serializer
 */
public class Builder<T> {
    static {
        try {
            Environment.checkExtensionIsPackaged(Builder.class);
        } catch (InvalidClassException e) {
            e.printStackTrace();
            System.exit(114514);
        }
    }

    /**
     * Secure reader for the build data.
     *
     * @see Builder#build(byte[])
     */
    static final class ByteReader {
        byte[] bb;
        int cur = -1;

        boolean hasNext() {
            return cur + 1 < bb.length;
        }

        byte next() {
            //advance cursor
            return bb[++cur];
        }

        byte predict() {
            return bb[cur + 1];
        }
    }

    /**
     * type of current builder.
     */
    final Class<T> clz;

    Builder(Class<T> clz) {
        this.clz = clz;
    }

    public static <S> Builder<S> getInstance(Class<S> clz) {
        return new Builder<>(clz);
    }

    /**
     * The builder for the serialized array object.
     *
     * @param <T> type of the array.
     */
    public final static class ArrayBuilder<T> extends Builder<T> {
        private ArrayBuilder(Class<T> clz) {
            super(clz);
        }

        @Override
        public Object safelyBuild(byte[] serializeResult) throws BadSerializationFormatException, IllegalSerializationTypeException, ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
            return switch (Environment.TYPES.getOrDefault(serializeResult[0], Serializer.SerializeType.CLASS)) {
                case ARRAY -> BuilderSuppuration.readArray(serializeResult, clz);
                default -> throw new UnsupportedOperationException();
            };
        }

        /**
         * Get the array build from the byte[].
         *
         * @param bb byte array.
         * @return the array instance.
         * @throws BadSerializationFormatException       if wrong serialize,compress or encoding format happen.
         * @throws IllegalSerializationTypeException     if can't resolve type of the data.
         * @throws ClassRegisterException                if target class missing nullable constructor,or
         *                                               {@link SerializationConstructor}.
         * @throws NoSuchFieldException
         * @throws IllegalAccessException
         * @throws InstantiationException
         * @see BuilderSuppuration#readClass(byte[])
         */
        public T[] buildArray(byte[] bb) throws BadSerializationFormatException,
                IllegalSerializationTypeException,
                ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
            return (T[]) safelyBuild(bb);
        }

        @Override
        @Deprecated
        public T build(byte[] bb) {
            throw new UnsupportedOperationException();
        }
    }

    public static <S> ArrayBuilder<S> arraySupport(Class<S> arrayClass) {
        return new ArrayBuilder<>(arrayClass);
    }

    /**
     * Safely build the byte[] to a certain object.
     *
     * @param serializeResult the array from {@link SerializeBuffer#buildAndClose()}.
     * @return an instance build with byte[].
     * @throws BadSerializationFormatException       if wrong serialize,compress or encoding format happen.
     * @throws IllegalSerializationTypeException     if can't resolve type of the data.
     * @throws ClassRegisterException                if target class missing nullable constructor,or
     *                                               {@link SerializationConstructor}.
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @see BuilderSuppuration#readClass(byte[])
     */
    public Object safelyBuild(byte[] serializeResult) throws BadSerializationFormatException,
            IllegalSerializationTypeException, ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
        return switch (Environment.TYPES.getOrDefault(serializeResult[0], Serializer.SerializeType.CLASS)) {
            case ARRAY -> BuilderSuppuration.readArray(serializeResult);
            case SHORT -> BuilderSuppuration.readShort(serializeResult);
            case FLOAT, DOUBLE -> null;
            case INT -> BuilderSuppuration.readInt(serializeResult);
            case LONG -> BuilderSuppuration.readLong(serializeResult);
            case BYTE -> BuilderSuppuration.readByte(serializeResult);
            case CHAR -> BuilderSuppuration.readChar(serializeResult);
            case BOOL -> BuilderSuppuration.readBoolean(serializeResult);
            case STRING -> BuilderSuppuration.readUtfString(serializeResult);
            case NULL -> BuilderSuppuration.readNullptr(serializeResult);
            default -> BuilderSuppuration.readClass(serializeResult);
        };
    }

    /**
     * Get the object BASIC build from the byte[].
     *
     * @param bb byte array.
     * @return the object BASIC instance.
     * @throws BadSerializationFormatException       if wrong serialize,compress or encoding format happen.
     * @throws IllegalSerializationTypeException     if can't resolve type of the data.
     * @throws ClassRegisterException                if target class missing nullable constructor,or
     *                                               {@link SerializationConstructor}.
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @see ClassHandler
     * @see Serializer
     * @see BuilderSuppuration
     * @see BuilderSuppuration#readClass(byte[])
     * @see Builder#safelyBuild(byte[])
     */
    public T build(byte[] bb) throws BadSerializationFormatException, IllegalSerializationTypeException,
            ClassRegisterException, NoSuchFieldException, IllegalAccessException, InstantiationException {
        return (T) safelyBuild(bb);
    }
}
