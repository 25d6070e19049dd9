/*
 * Checked exception that only wraps the cause of a service failure.
 */
package coldfusion.server;

/**
 * A service could not load, store or start.
 */
public class ServiceException extends Exception {
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
