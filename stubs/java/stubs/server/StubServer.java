/*
 * Answers the app's HTTPS calls from a JSON file and records what it receives. start does nothing
 * while a server runs, and stop never clears scanLogs or uploads, so what tests read keeps growing
 * across starts in one JVM. Requests run on daemon threads of a cached pool, so handlers can run
 * at once.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in (not the real product) for the servers the app calls, which cannot be reached here:
 * the dot server (www.dotserver.example: dot info, offline-file download), the scan-log server
 * (www.scanlog.example: scan log, WARN picture upload), the service server (www.service.example:
 * company passcode check) and the store page (play.google.com: app version in ".htlgb" elements).
 * One HTTPS server on port 443 of the address the JVM's hosts file gives these names; it answers
 * from the data file server.json in the folder of system property stub.data, and keeps in memory
 * what it receives, for tests to read.
 */
public class StubServer {
	private static HttpsServer server;
	private static ExecutorService executor;
	private static JSONObject data;
	private static File dataDir;
	private static final List<Map<String, String>> scanLogs = Collections.synchronizedList(new ArrayList<>());
	private static final List<Map<String, Object>> uploads = Collections.synchronizedList(new ArrayList<>());

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			dataDir = new File(System.getProperty("stub.data", "stubs/data"));
			data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "server.json").toPath()), StandardCharsets.UTF_8));
			char[] pass = System.getProperty("stub.storepass").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				keyStore.load(in, pass);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);

			// Only the service host name is resolved. The other names reach this server only when
			// they resolve to the same address, and no route checks which name was used.
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.service.example"), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			route("/scanmmanager/api/dot/info", StubServer::dotInfo);
			route("/scanmmanager/api/dot/downloadOfflineFile", StubServer::download);
			route("/scanmmanager/api/cmpny/confirmCmpnyPwd", StubServer::confirmPasswd);
			route("/scanlogmanager/api/log/scan/create", StubServer::scanLog);
			route("/scanlogmanager/api/pattern/screen/upload", StubServer::upload);
			route("/store/apps/details", StubServer::storePage);
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(executor);
			server.start();
		} catch (Exception e) {
			server = null;
			throw new IllegalStateException("stub server: " + e, e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private interface Route {
		void handle(HttpExchange ex) throws Exception;
	}

	// a failing handler answers 500
	private static void route(String path, Route route) {
		server.createContext(path, ex -> {
			try {
				route.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** The data the server answers from (read at start); a test may change it while it runs. */
	public static JSONObject data() {
		return data;
	}

	/** Form fields of every scan log received, oldest first. */
	public static List<Map<String, String>> scanLogs() {
		return scanLogs;
	}

	/** Every picture upload received: its form fields as Strings, its file parts as byte[] under their field names. */
	public static List<Map<String, Object>> uploads() {
		return uploads;
	}

	// dot info: the dot's row, or no row for an unknown dot
	private static void dotInfo(HttpExchange ex) throws Exception {
		JSONObject dot = findDot(form(ex).get("dotId"));
		JSONArray rows = new JSONArray();
		if (dot != null) {
			rows.put(dot.getJSONObject("info"));
		}
		answer(ex, rows);
	}

	// the dot's offline file: a folder is zipped on the fly, a file is sent as it is; else 404
	private static void download(HttpExchange ex) throws Exception {
		JSONObject dot = findDot(query(ex).get("dotId"));
		String name = dot == null ? "" : dot.optString("file");
		File file = new File(dataDir, name);
		if (name.isEmpty() || !file.exists()) {
			send(ex, 404, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
		} else if (file.isDirectory()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zipInto(zip, file, "");
			}
			send(ex, 200, "application/zip", bytes.toByteArray());
		} else {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private static void zipInto(ZipOutputStream zip, File dir, String prefix) throws IOException {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				zipInto(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	// company passcode: one row when the SHA-256 matches the stored one, none otherwise
	private static void confirmPasswd(HttpExchange ex) throws Exception {
		Map<String, String> form = form(ex);
		String stored = data.getJSONObject("companies").optString(form.get("cmpnyCd"), null);
		JSONArray rows = new JSONArray();
		if (stored != null && stored.equalsIgnoreCase(form.get("passwd"))) {
			rows.put(new JSONObject().put("cmpnyCd", form.get("cmpnyCd")));
		}
		answer(ex, rows);
	}

	// scan log: kept; answered with a new logId and the dot's blockTy
	private static void scanLog(HttpExchange ex) throws Exception {
		Map<String, String> form = form(ex);
		int logId;
		synchronized (scanLogs) {
			scanLogs.add(form);
			// logId is the list size after adding, so the first log in a JVM gets 1 and ids keep
			// rising, since stop never clears the list.
			logId = scanLogs.size();
		}
		JSONObject dot = findDot(form.get("dotId"));
		String blockTy = dot == null ? "" : dot.optString("blockTy");
		JSONObject row = new JSONObject().put("logId", logId).put("blockTy", blockTy)
				.put("blockSeq", blockTy.isEmpty() ? 0 : dot.getJSONObject("info").getInt("dotSeq")).put("photoPath", "");
		answer(ex, new JSONArray().put(row));
	}

	// picture upload (multipart/form-data): kept in memory
	private static void upload(HttpExchange ex) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// With boundary=XyZ the delimiter is --XyZ. Each part starts two bytes, the CRLF, after
		// one delimiter, and its content ends two bytes before the next. The closing --XyZ-- has
		// no later delimiter, which ends the loop.
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, Object> parts = new HashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // after "\r\n"
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			// A part with a filename is kept as bytes and any other as text. A repeated name keeps
			// only its last part.
			parts.put(name, headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
			at = next;
		}
		uploads.add(parts);
		answer(ex, new JSONArray().put(new JSONObject().put("photoPath", "upload/" + uploads.size())));
	}

	// store page: the package's version inside an element of class htlgb, after another such element
	private static void storePage(HttpExchange ex) throws Exception {
		String version = data.getJSONObject("store").optString(query(ex).get("id"), null);
		if (version == null) {
			send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<html><body><div class=\"hAyfc\"><div>Updated</div><span class=\"htlgb\">2024-01-01</span></div>"
				+ "<div class=\"hAyfc\"><div>Current Version</div><span class=\"htlgb\">" + version + "</span></div></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject findDot(String dotId) throws Exception {
		JSONArray dots = data.getJSONArray("dots");
		for (int i = 0; i < dots.length(); i++) {
			if (dots.getJSONObject(i).getJSONObject("info").getString("dotId").equals(dotId)) {
				return dots.getJSONObject(i);
			}
		}
		return null;
	}

	private static void answer(HttpExchange ex, JSONArray rows) throws Exception {
		JSONObject json = new JSONObject()
				.put("info", new JSONObject().put("status", "S").put("count", rows.length()))
				.put("dataset", new JSONObject().put("data", rows));
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange ex) {
		return decode(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> decode(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
