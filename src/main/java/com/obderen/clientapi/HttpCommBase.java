/*
 * Sends GET and POST requests with Apache HttpClient and returns the response body as a string.
 * The GET overloads narrow to one method, which appends the encoded query to the URL and can add
 * User-Agent and JSON Accept headers. The POST method sends the same parameters as a form-encoded
 * body. Each call builds its own client and context, so requests share no state. Exceptions are
 * logged and not rethrown.
 */
package com.obderen.clientapi;

import com.obderen.sdk.ObderenLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class HttpCommBase {
	private static final String TAG = "obderen.clientapi";
	
	private final static String HEADER_ACCEPT = "Accept";
	private final static String HEADER_USER_AGENT = "User-Agent";
	
	public String makeHttpGetRequest(final String url,
			final ObderenHttpApiParameters params) {
		return makeHttpGetRequest(url, params, false);
	}

	public String makeHttpGetRequest(final String url,
			final ObderenHttpApiParameters params, final boolean isJson) {
		return makeHttpGetRequest(url, params, isJson, null);
	}

	public String makeHttpGetRequest(final String url,
			final ObderenHttpApiParameters params, final boolean acceptsJson,
			final String userAgent) {

		HttpClient httpClient = new DefaultHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		ObderenLogger.d(TAG, "HTTP Get Query: " + url + params.getEncodedParameters());
		// The encoded parameters already begin with "?", so url must not carry its own query
		// string.
		HttpGet httpGet = new HttpGet(
				url + params.getEncodedParameters());
		if (userAgent != null){
			httpGet.addHeader(HEADER_USER_AGENT, userAgent);			
		}
		if (acceptsJson) {
			httpGet.addHeader(HEADER_ACCEPT, "application/json;charset=UTF-8;");
		}

		// myResp stays null when the request or read throws, so a failed GET returns null.
		HttpResponse response = null;
		String myResp = null;
		try {
			response = httpClient.execute(httpGet, localContext);
			ObderenLogger.d(TAG, "Response Code: "
					+ response.getStatusLine().getStatusCode());

			myResp = getASCIIContentFromEntity(response.getEntity());

			ObderenLogger.d(TAG, "Response Text: " + myResp);

		} catch (Exception e) {
			ObderenLogger.d(TAG, e.getLocalizedMessage());

		}
		return myResp;
	}

	public String makeHttpPostRequest(final String toUrl,
			final ObderenHttpApiParameters params) {
		HttpClient httpClient = new DefaultHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(toUrl);
		HttpResponse response;
		// Starts empty instead of null, so a failed POST returns an empty string rather than null.
		String result = "";
		try {
			ObderenLogger.d(TAG,	"Post Params for (" + toUrl + "): "
							+ params.getEncodedParameters());
			httpPost.setEntity(params.getEncodedEntity());
			response = httpClient.execute(httpPost, localContext);
			result = getASCIIContentFromEntity(response.getEntity()
			);
			ObderenLogger.d(TAG, "Response body: " + result);
			ObderenLogger.d(TAG, "Response code: "
					+ response.getStatusLine());
		} catch (Exception e) {
			ObderenLogger.e(TAG, e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Reads the entity in 4096-byte chunks until read returns no bytes, then decodes the whole body
	 * with the platform default charset. The stream is closed even when reading throws.
	 */
	public String getASCIIContentFromEntity(final HttpEntity entity) throws IOException {
		InputStream in = null;
		try {
			in = entity.getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// n starts at 1 only to enter the loop; a read result of 0 or -1 ends it. Example: a
			// 5000-byte body could arrive as 4096 bytes, then 904, then -1, giving 5000 bytes
			// written.
			int n = 1;
			while (n > 0) {
				byte[] b = new byte[4096];
				n = in.read(b);
	
				if (n > 0)
					out.write(b, 0, n);
			}
			return out.toString();
		} finally {
			if (in != null){
				in.close();
			}
		}
	}
}
