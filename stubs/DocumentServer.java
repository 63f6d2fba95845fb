/*
 * Stand-in for the document server's servlet that the applets talk to: a small HTTP server on
 * 127.0.0.1 that keeps one file a fileId, named by the id, in a store folder, and the user's
 * working folder. It also answers the page's images with a blank placeholder GIF.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DocumentServer implements HttpHandler {

	private final File store;
	private final HttpServer server;
	private final byte[] placeholder;
	public final Set<String> checkedOut = Collections.synchronizedSet(new HashSet<String>());
	public final Map<String, String> comments = new ConcurrentHashMap<String, String>();
	public volatile String folder;

	public DocumentServer(File store, String folder) throws IOException {
		this.store = store;
		this.folder = folder;
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "gif", gif);
		placeholder = gif.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String servlet() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		if(exchange.getRequestURI().getPath().endsWith(".gif")) {
			answer(exchange, 200, placeholder);
			return;
		}
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for(String pair : (raw == null ? "" : raw).split("&")) {
			int k = pair.indexOf('=');
			if(k > 0) {
				query.put(pair.substring(0, k), URLDecoder.decode(pair.substring(k + 1), "UTF-8"));
			}
		}
		String subaction = String.valueOf(query.get("subaction"));
		String fileId = query.get("fileId");
		File file = new File(store, String.valueOf(fileId));
		if(subaction.equals("GET_LOCK_FILE")) {
			if(fileId == null || !file.isFile()) {
				System.out.println("server: GET_LOCK_FILE " + fileId + ": no such file");
				answer(exchange, 404, new byte[0]);
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			checkedOut.add(fileId);
			System.out.println("server: GET_LOCK_FILE " + fileId + ", " + content.length + " bytes, checked out");
			answer(exchange, 200, content);
		}else if(subaction.equals("PUT_LOCK_FILE") && file.isFile()) {
			byte[] content = exchange.getRequestBody().readAllBytes();
			Files.write(file.toPath(), content);
			// FileCheckingIn encodes the page's already encoded comment, so one decoding is left.
			String comment = URLDecoder.decode(String.valueOf(query.get("comment")), "UTF-8");
			comments.put(fileId, comment);
			boolean keep = "true".equals(query.get("keepCheckOut"));
			if(keep) {
				checkedOut.add(fileId);
			}else{
				checkedOut.remove(fileId);
			}
			System.out.println("server: PUT_LOCK_FILE " + fileId + " (" + query.get("filename") + "), "
					+ content.length + " bytes, comment \"" + comment + "\", "
					+ (keep ? "still checked out" : "checked in"));
			answer(exchange, 200, new byte[0]);
		}else if(subaction.equals("UPDATE_USER_WORKING_FOLDER") && !"".equals(query.getOrDefault("folder", ""))) {
			folder = query.get("folder");
			System.out.println("server: UPDATE_USER_WORKING_FOLDER " + folder);
			answer(exchange, 200, new byte[0]);
		}else{
			// Only a stored file can be checked in, and the working folder cannot be empty.
			System.out.println("server: " + subaction + " refused");
			answer(exchange, 400, new byte[0]);
		}
	}

	private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
