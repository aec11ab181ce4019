package telvevik.fcpro.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class StringResponseHandler implements ResponseHandler<String> {

	/**
	 * @return the response body as a UTF-8 string; a status other than 200
	 *         fails as in StreamResponseHandler
	 */
	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new StreamResponseHandler(body).handleResponse(response);
		// The whole body is held in memory and decoded as UTF-8 whatever charset the response
		// declares; invalid bytes become replacement characters.
		return body.toString("UTF-8");
	}
}
