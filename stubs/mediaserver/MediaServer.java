/*
 * Stand-in for the remote media host and Shoutcast server that the app's remote track, live stream,
 * track info and downloads address; this machine has neither. A small working replacement on the
 * JDK's own HTTP server, bound to 127.0.0.1:
 *   /<name>   a file of the folder, with its content type (the remote track, downloads);
 *   /         the live stream: the stream file sent over and over, at the bitrate, while the
 *             listener stays connected (at most maxListeners at once);
 *   /7.html   the Shoutcast status page, computed from the server's own state:
 *             <html><body>current listeners,stream status,peak listeners,max listeners,
 *             unique listeners,bitrate,song title</body></html>
 * Run: java -cp target/classes mediaserver.MediaServer <port> <folder> [streamFile] [maxListeners] [bitrate]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
	private final int port;
	private final File folder;
	private final String streamFile;
	private final int maxListeners;
	private final int bitrate;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int listeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	public MediaServer(int port, File folder, String streamFile, int maxListeners, int bitrate) {
		this.port = port;
		this.folder = folder;
		this.streamFile = streamFile;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		// every listener of the stream holds a thread for as long as it stays connected
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(folder, new File(path).getName());
				if (file.isFile()) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized String status() {
		int streamStatus = new File(folder, streamFile).isFile() ? 1 : 0;
		return "<html><body>" + listeners + "," + streamStatus + "," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners.size() + "," + bitrate + "," + streamFile + "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException {
		File file = new File(folder, streamFile);
		synchronized (this) {
			if (!file.isFile() || listeners >= maxListeners) {
				send(exchange, 503, "text/plain", "Stream unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// one second of the stream at a time, at bitrate kbit/s
			int chunk = Math.max(1, bitrate * 1000 / 8);
			while (true) {
				for (int offset = 0; offset < data.length; offset += chunk) {
					out.write(data, offset, Math.min(chunk, data.length - offset));
					out.flush();
					Thread.sleep(1000L * Math.min(chunk, data.length - offset) / chunk);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server stops
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private static String contentType(String name) {
		String type = URLConnection.getFileNameMap().getContentTypeFor(name);
		return (type != null) ? type : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		String streamFile = (args.length > 2) ? args[2] : "stream.wav";
		int maxListeners = (args.length > 3) ? Integer.parseInt(args[3]) : 32;
		int bitrate = (args.length > 4) ? Integer.parseInt(args[4]) : 128;
		new MediaServer(port, folder, streamFile, maxListeners, bitrate).start();
		System.out.println("MediaServer on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
	}
}
