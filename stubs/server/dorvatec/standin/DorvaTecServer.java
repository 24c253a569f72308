/*
 * Stand-in for the DorvaTec server, which can't be had here: a small HTTP server on loopback
 * that takes the SDK's requests. It stores each incident and each feedback per app key under
 * its data folder, and answers the app's state, as key=value lines, from the properties it was
 * started with (appVersionCode and the app's custom properties).
 *
 * java stubs/server/dorvatec/standin/DorvaTecServer.java [port] [state.properties] [data folder]
 */
package dorvatec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DorvaTecServer {

	static final String APP_KEY = "__ABT_CORE_appKey";

	private final HttpServer server;
	private final Properties appState;
	private final File dataFolder;

	private DorvaTecServer(int port, Properties appState, File dataFolder) throws IOException {
		this.appState = appState;
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ewaf/addIncidentReport", exchange -> handle(exchange, "incident", "incidents"));
		server.createContext("/ewaf/ajax/sendFeedback", exchange -> handle(exchange, "feedbackMsg", "feedback"));
		server.createContext("/ewaf/ajax/getAppInfo", exchange -> handle(exchange, null, null));
	}

	public static DorvaTecServer start(int port, Properties appState, File dataFolder) throws IOException {
		DorvaTecServer dorvaTecServer = new DorvaTecServer(port, appState, dataFolder);
		dorvaTecServer.server.start();
		return dorvaTecServer;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Stores the text of the field under the app key's folder (none for the app state), then
	 * answers the app's state, or ERROR when the app key or the text is missing.
	 */
	private void handle(HttpExchange exchange, String field, String folder) throws IOException {
		String reply;
		try {
			Map<String, String> params = readForm(exchange.getRequestBody());
			String appKey = params.get(APP_KEY);
			if (appKey == null || appKey.isEmpty()) {
				reply = "ERROR missing " + APP_KEY;
			} else if (field != null && (params.get(field) == null || params.get(field).isEmpty())) {
				reply = "ERROR missing " + field;
			} else {
				if (field != null) {
					store(appKey, folder, params.get(field));
				}
				StringWriter state = new StringWriter();
				appState.store(state, null);
				reply = state.toString();
			}
		} catch (Exception e) {
			reply = "ERROR " + e;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized void store(String appKey, String folder, String text) throws IOException {
		File target = new File(new File(dataFolder, appKey.replaceAll("[^A-Za-z0-9._-]", "_")), folder);
		target.mkdirs();
		int next = target.list().length + 1;
		Files.write(new File(target, next + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Properties appState = new Properties();
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				appState.load(in);
			}
		}
		File dataFolder = new File(args.length > 2 ? args[2] : "target/dorvatec-server");
		start(port, appState, dataFolder);
		System.out.println("DorvaTec stand-in listening on 127.0.0.1:" + port + ", data in " + dataFolder.getAbsolutePath());
	}
}
