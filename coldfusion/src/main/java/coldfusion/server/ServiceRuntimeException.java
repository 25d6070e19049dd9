/*
 * Lets a failed store escape ConfigMap.put, which cannot declare checked exceptions.
 */
package coldfusion.server;

/**
 * Unchecked wrapper of a service failure, for callers that cannot throw ServiceException.
 */
public class ServiceRuntimeException extends RuntimeException {
    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
