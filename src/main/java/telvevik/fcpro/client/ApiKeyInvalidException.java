package telvevik.fcpro.client;

/**
 * Unchecked, so API calls can throw it without callers declaring it; second constructor keeps the
 * cause.
 */
public class ApiKeyInvalidException extends RuntimeException {
	private static final long serialVersionUID = 1L;

    /**
     * Creates a ApiKeyInvalidException.
     *
     * @param msg Message
     */
	public ApiKeyInvalidException(String msg) {
		super(msg);
	}

    /**
     * Creates a ApiKeyInvalidException.
     *
     * @param msg Message
     * @param t The Underlying exception that caused this one
     */
	public ApiKeyInvalidException(String msg, Throwable t) {
		super(msg,t);
	}
}
