/*
 * Holds one request's url, method and body, and sends it when execute() is called. The call blocks
 * until the whole answer has been read and discarded, so callers learn only success or an
 * IOException.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one url-encoded form (already EUC-KR encoded by the caller) with the given method.
 */
public class HttpRequest {

	private final String url;
	private final String method;
	private final String body;

	public HttpRequest(String url, String method, String body) {
		this.url = url;
		this.method = method;
		this.body = body;
	}

	/**
	 * Sends the form and reads the answer; throws on a failed connection or an HTTP error status.
	 */
	public void execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// This must come before any output or response call, because those connect the
			// request.
			connection.setRequestMethod(method);
			if (body != null && !"GET".equalsIgnoreCase(method)) {
				// Fixed-length streaming takes the encoded byte count, not the character count.
				// For example, "a=가" is 3 characters but 4 bytes in EUC-KR.
				byte[] data = body.getBytes("EUC-KR");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
				connection.setFixedLengthStreamingMode(data.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream in = connection.getInputStream();
			try {
				// The answer is drained so the exchange completes; its content is never used.
				byte[] buf = new byte[1024];
				while (in.read(buf) != -1) {
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
