/*
 * Stand-in for the servers that the app names and that can't be had here: the app server
 * (bootstrap JSON and update archives), the build server (android_version.xml, the APK), the OCR
 * data, image and zip servers, and the pages the forms post to. It serves the files of one folder
 * over HTTP and HTTPS on this machine; runs map the code's hosts to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/server/hosts and trust its certificate through the trust store that
 * tools/android-build.sh makes.
 *
 * GET (and POST) of a file that exists answers it, with a Content-Disposition filename; a POST to
 * a path with no file answers the body it received; anything else answers 404. Every request is
 * kept, so that a caller can see what reached the server.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** One request as it reached the server. */
	public static class Request {
		public final String method;
		public final String path;
		public final String contentType;
		public final byte[] body;

		Request(String method, String path, String contentType, byte[] body) {
			this.method = method;
			this.path = path;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final File root;
	private final List<HttpServer> servers = new ArrayList<>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

	public StubServer(File root) {
		this.root = root;
	}

	/** Listens on HTTP port 80 and HTTPS port 443. */
	public StubServer start() throws Exception {
		return listen(80, false).listen(443, true);
	}

	public StubServer listen(int port, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if (https) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.start();
		servers.add(server);
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	public File getRoot() {
		return root;
	}

	public List<Request> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	private SSLContext sslContext() throws Exception {
		String path = System.getProperty("stubserver.keystore", "target/stub-server.p12");
		char[] password = System.getProperty("stubserver.keystore.password", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		requests.add(new Request(method, path, exchange.getRequestHeaders().getFirst("Content-Type"), body));

		File file = new File(root, path).getCanonicalFile();
		boolean inRoot = file.getPath().startsWith(root.getCanonicalPath());
		byte[] answer;
		if (inRoot && file.isFile()) {
			answer = Files.readAllBytes(file.toPath());
			String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		} else if (method.equals("POST")) {
			answer = body;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Serves a folder until the process is stopped: java stubserver.StubServer FOLDER. */
	public static void main(String[] args) throws Exception {
		new StubServer(new File(args.length > 0 ? args[0] : ".")).start();
		System.out.println("stub server: serving " + args[0] + " on ports 80 and 443");
	}
}
