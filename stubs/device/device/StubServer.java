package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ringtone and recommendation servers (stubs/device): serves the files under
 * stubs/www on 127.0.0.1:80, where stubs/hosts sends the app's host names. A folder answers with
 * its index.html; "Range: bytes=a-b" gets that part with 206.
 */
public class StubServer {

	private static final Path ROOT = Paths.get("stubs/www").toAbsolutePath().normalize();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
			server.createContext("/", StubServer::serve);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (Files.isDirectory(file)) {
			file = file.resolve("index.html");
		}
		if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file);
		int from = 0;
		int to = data.length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = RANGE.matcher(range == null ? "" : range);
		if (matcher.matches()) {
			from = Integer.parseInt(matcher.group(1));
			to = matcher.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(matcher.group(2)));
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		if (from > to) {
			exchange.sendResponseHeaders(416, -1);
		} else {
			exchange.sendResponseHeaders(status, to - from + 1);
			exchange.getResponseBody().write(data, from, to - from + 1);
		}
		exchange.close();
	}
}
