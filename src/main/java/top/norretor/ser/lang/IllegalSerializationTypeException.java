/*
 * Exception the readers in this package throw when a value's leading byte is not the type symbol
 * they expect; its constructors forward message and cause to SerializationException.
 */
package top.norretor.ser.lang;

public class IllegalSerializationTypeException extends SerializationException {
    public IllegalSerializationTypeException() {
    }

    public IllegalSerializationTypeException(String message) {
        super(message);
    }

    public IllegalSerializationTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalSerializationTypeException(Throwable cause) {
        super(cause);
    }
}
