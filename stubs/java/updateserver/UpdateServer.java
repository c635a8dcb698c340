// Stands in for the update server that VersionChecker asks: serves the version document from a file on 127.0.0.1.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Answers every GET with the current contents of one file: a JSON document whose "version" and
 * "desc" are URL-encoded. Run: java stubs/java/updateserver/UpdateServer.java [port] [file]
 */
public class UpdateServer {

	/** Starts serving doc on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
	public static HttpServer start(int port, final File doc) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = Files.readAllBytes(doc.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File doc = new File(args.length > 1 ? args[1] : "stubs/update-server/version.json");
		HttpServer server = start(port, doc);
		System.out.println("Serving " + doc + " at http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
	}
}
