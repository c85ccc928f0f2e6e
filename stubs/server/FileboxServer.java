// Stand-in for the Filebox servers the download service calls (com.DradeLio.download.DownloadTask):
// the content address pages (https://m.filebox.example/mobile/content_getDnAddr_*.jsp and
// /mobile/<emergency1>), the file server those pages point at, and the usage statistics post
// (http://stats.filebox.example/gi/hello.jsp). One small HTTP server on this machine answers all.
//
// Start: java -cp <classes> server.FileboxServer <port> <folder> [msPerChunk]
// then run the app with -Dfilebox.contentServer=http://127.0.0.1:<port>
//                       -Dfilebox.statsServer=http://127.0.0.1:<port>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Address pages: GET /mobile/... ?contentID=&seq=&fileIndex=&emergency= answers with the http://
 * address of the file "contentID_fileIndex" (else "contentID") in the folder, or 404 when the
 * folder has neither. Files: GET /files/name with Content-Length (chunked when noLength), and
 * with one byte range ("bytes=a-" or "bytes=a-b") as 206; a range whose end lies before its start
 * is ignored, as HTTP says. Statistics: POST /gi/hello.jsp, an EUC-KR url-encoded form, answered "OK".
 */
public class FileboxServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	/** Pause after each 8 KB of a file, to behave like a slow line (0: none). */
	public volatile int msPerChunk;
	/** Send files chunked, without Content-Length, as some servers do. */
	public volatile boolean noLength;
	/** Range headers of the file requests, in order ("" when a request had none). */
	public final List<String> rangeHeaders = new CopyOnWriteArrayList<>();
	/** The statistics forms received, decoded, in order. */
	public final List<Map<String, String>> statistics = new CopyOnWriteArrayList<>();

	public FileboxServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/mobile/", this::answerAddress);
		server.createContext("/files/", this::serveFile);
		server.createContext("/gi/hello.jsp", this::takeStatistics);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void answerAddress(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery(), "UTF-8");
		String name = q.get("contentID") + "_" + q.get("fileIndex");
		if (!new File(folder, name).isFile())
			name = q.get("contentID");
		if (name == null || !new File(folder, name).isFile()) {
			send(ex, 404, "NOT FOUND");
			return;
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		send(ex, 200, "http://" + host + "/files/" + name + "\n");
	}

	private void serveFile(HttpExchange ex) throws IOException {
		String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
		File file = new File(folder, name);
		if (name.contains("/") || !file.isFile()) {
			send(ex, 404, "NOT FOUND");
			return;
		}
		long length = file.length();
		long start = 0, end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		rangeHeaders.add(range == null ? "" : range);
		int status = 200;
		// Only a single range, bytes=a- or bytes=a-b, matches. A suffix range such as bytes=-500,
		// or a list of ranges, gets the whole file as 200, though HTTP lets a server answer a
		// suffix range with the file's last bytes.
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches()) {
			long a = Long.parseLong(m.group(1));
			long b = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
			if (a >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			if (b >= a) {
				start = a;
				end = b;
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
		}
		long count = end - start + 1;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(status, noLength ? 0 : count == 0 ? -1 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				out.flush();
				count -= n;
				if (msPerChunk > 0)
					Thread.sleep(msPerChunk);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client went away mid-file
		}
		ex.close();
	}

	private void takeStatistics(HttpExchange ex) throws IOException {
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			send(ex, 405, "POST ONLY");
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		statistics.add(parseForm(body.toString("EUC-KR"), "EUC-KR"));
		send(ex, 200, "OK");
	}

	private static Map<String, String> parseForm(String form, String charset) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (form == null)
			return map;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: FileboxServer <port> <folder> [msPerChunk]");
			System.exit(2);
		}
		FileboxServer s = new FileboxServer(Integer.parseInt(args[0]), new File(args[1]));
		if (args.length > 2)
			s.msPerChunk = Integer.parseInt(args[2]);
		s.start();
		System.out.println("Filebox stand-in on http://127.0.0.1:" + s.getPort() + " serving " + new File(args[1]).getAbsolutePath());
		System.out.println("app settings: -Dfilebox.contentServer=http://127.0.0.1:" + s.getPort()
				+ " -Dfilebox.statsServer=http://127.0.0.1:" + s.getPort());
	}
}
