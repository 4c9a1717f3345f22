package top.norretor.ser.lang;

/**
 * The bytes that {@link Serializer#serialize()} wrote.
 *
 * @see Builder
 */
public final class SerializeBuffer extends Serializer.ByteBuilder {
}
