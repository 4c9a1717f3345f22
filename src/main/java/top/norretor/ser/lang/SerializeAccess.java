package top.norretor.ser.lang;

/**
 * Classes which implement this interface can use self-rules to read or write itself instead of {@link Serializer}'s
 * inner classes.
 *
 * @see top.norretor.ser
 */
public interface SerializeAccess {
}
