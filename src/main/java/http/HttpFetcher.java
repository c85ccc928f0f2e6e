/*
 * Performs one blocking GET through HttpURLConnection and gathers the whole body in memory before
 * decoding it. It must therefore run off the main thread and suits small answers.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page's body as text, e.g. the content server's answer with a file's download address.
 */
public class HttpFetcher {

	/**
	 * GETs the url and returns the body as UTF-8 text; throws on a failed connection or an HTTP
	 * error status.
	 */
	public static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Reading the status sends the request. A 4xx or 5xx status becomes an IOException
			// here, before the body stream is opened.
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
