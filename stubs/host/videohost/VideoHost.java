/*
 * Stand-in for the app's video host (http://video-host.example/...), which can't be had here. The
 * app's URLs stay as they are: the JVM's http.proxyHost/http.proxyPort point them at this server,
 * which gets the absolute URI. It serves files from a folder: the video list at v2/prodlist2.php
 * (whatever the query), pictures and videos, honouring "Range: bytes=N-" with the bytes from N;
 * android/check_purchase.php answers "0": no purchase is ever confirmed.
 */
package videohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoHost {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, dir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File dir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/android/check_purchase.php")) {
			send(exchange, 200, "0\n".getBytes(), 0);
			return;
		}
		File file = new File(dir, path);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
			send(exchange, 404, new byte[0], 0);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches()) {
			int from = (int) Math.min(Long.parseLong(m.group(1)), bytes.length);
			exchange.getResponseHeaders().add("Content-Range",
					"bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length), 1);
		} else {
			send(exchange, 200, bytes, 1);
		}
	}

	/** Writes in 4 KB pieces, waiting pauseMs after each, as a network would. */
	private static void send(HttpExchange exchange, int code, byte[] body, int pauseMs) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		for (int i = 0; i < body.length; i += 4096) {
			out.write(body, i, Math.min(4096, body.length - i));
			out.flush();
			try {
				Thread.sleep(pauseMs);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Arguments: port and data folder, e.g. 18080 stubs/host/data. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Video host stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
