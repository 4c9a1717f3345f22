package top.norretor.ser.lang;

/**
 * The base of the checked exceptions that serialization and deserialization throw.
 */
public class SerializationException extends Exception {
    /**
     * Each constructor passes its arguments straight on to Exception.
     */
    public SerializationException() {
    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
