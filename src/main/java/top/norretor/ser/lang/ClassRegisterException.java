package top.norretor.ser.lang;

/**
 * For deserialization, if you cannot get a {@link Class} object through the string, which is maybe the name of
 * that reflection-accessed object's declaring class or a Field's declaring, the {@link ClassRegisterException}
 * would be thrown, and that means {@link Serializer} cannot allow the deserialization.
 */
public class ClassRegisterException extends SerializationException {
    public ClassRegisterException() {
    }

    public ClassRegisterException(String message) {
        super(message);
    }

    public ClassRegisterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * readClass uses this constructor to wrap ClassNotFoundException, so the cause stays attached.
     */
    public ClassRegisterException(Throwable cause) {
        super(cause);
    }
}
