/**
 *
 * <code>ProfileException</code> is an exception thrown when an exception occurs in
 * the profiling code.
 *
 * @see Exception
 */
public class ProfileException extends Exception {

    ProfileException() {
        super();
    }

    ProfileException(String info) {
        super(info);
    }

    ProfileException(Exception wrapped) {
        // Only the wrapped exception's message is kept; it is not chained as the cause.
        super(wrapped.getMessage());
    }
}
