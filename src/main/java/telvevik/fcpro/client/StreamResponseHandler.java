/*
 * Apache HttpClient response handler that copies the body of a successful response into an
 * OutputStream supplied by the caller, and returns nothing.
 */
package telvevik.fcpro.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class StreamResponseHandler implements ResponseHandler<Void> {
	private final OutputStream outputStream;
	/**
	 * Constructor
	 * 
	 * @param outs the OutputStream to copy the stream to
	 */
	public StreamResponseHandler(OutputStream outs) {
		outputStream = outs;
	}
	
	/**
	 * Any status other than 200 fails before the body is read, including other 2xx codes such as
	 * 204. A missing entity or missing content stream also fails.
	 */
	public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// get the status code
		int status = response.getStatusLine().getStatusCode();

		// are we ok?
		if (status != HttpStatus.SC_OK) {
			throw new RuntimeException("HTTP error " + response.getStatusLine());
		}
		
		// get the stream
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new RuntimeException("Expected an HTTP entity.");
		}
		InputStream inputStream = entity.getContent();
		if (inputStream == null) {
			throw new RuntimeException("Expected an InputStream");
		}
		
		try{
			// copyLarge copies bodies larger than 2 GB. The input stream is closed even if copying
			// fails, but the output stream stays open and remains the caller's to close.
			IOUtils.copyLarge(inputStream, outputStream);
		} finally {
			inputStream.close();
		}
		
		return null;
	}
}
