/*
 * Unchecked exception that wraps another exception as its cause.
 */
package telvevik.fcpro.client;

public class GenericFCproClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public GenericFCproClientException(Exception ex) {
		super(ex);
	}
}
