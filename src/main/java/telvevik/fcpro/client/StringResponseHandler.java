package telvevik.fcpro.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class StringResponseHandler implements ResponseHandler<String> {

	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// get the status code
		int status = response.getStatusLine().getStatusCode();

		// are we ok?
		if (status != HttpStatus.SC_OK) {
			throw new RuntimeException("HTTP error " + response.getStatusLine());
		}

		// get the body
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new RuntimeException("Expected an HTTP entity.");
		}
		return EntityUtils.toString(entity, "UTF-8");
	}
}
