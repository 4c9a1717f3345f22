/*
 * Signals serialized bytes whose format cannot be read, as declared by Builder's build methods.
 * Each constructor forwards to SerializationException.
 */
package top.norretor.ser.lang;

public class BadSerializationFormatException extends SerializationException {
    public BadSerializationFormatException() {
    }

    public BadSerializationFormatException(String message) {
        super(message);
    }

    public BadSerializationFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadSerializationFormatException(Throwable cause) {
        super(cause);
    }
}
