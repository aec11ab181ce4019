/*
 * Unchecked exception that carries only a message, with no cause.
 */
package telvevik.fcpro.client;

public class TransformationTimedOutException extends RuntimeException {
	private static final long serialVersionUID = 1L;
    public TransformationTimedOutException(String msg) {
		super(msg);
	}
}
