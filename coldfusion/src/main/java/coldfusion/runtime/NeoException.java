/*
 * Unchecked exception; one constructor keeps a cause, the other has none.
 */
package coldfusion.runtime;

/**
 * Base of the unchecked exceptions the services raise.
 */
public class NeoException extends RuntimeException {
    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }
}
