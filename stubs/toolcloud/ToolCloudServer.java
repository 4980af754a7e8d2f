/*
 * Stand-in for the two servers that the IDE names as tool-cloud.example, which cannot be reached
 * here: the Web Compiler API (/system/api/) and the IDE's update server (/ide4gr/). It answers from
 * the files in DATA_DIR. The IDE reaches it through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every request arrives with the full URL
 * and the host is ignored.
 *
 *   java stubs/toolcloud/ToolCloudServer.java PORT DATA_DIR
 */
package toolcloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in Web Compiler API and update server.
 */
public class ToolCloudServer {

	/**
	 * Starts the server on 127.0.0.1.
	 * @param port the port, 0 for a free one
	 * @param dataDir the folder that holds api/ and ide4gr/
	 * @return the running server
	 * @throws IOException when the port cannot be had
	 */
	public static HttpServer start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/system/api/", exchange -> api(exchange, new File(dataDir, "api")));
		server.createContext("/ide4gr/", exchange -> update(exchange, dataDir));
		server.start();
		return server;
	}

	/**
	 * The Web Compiler API: api/KEY/PROJECT/... holds each key's projects and their files.
	 */
	static void api(HttpExchange exchange, File apiDir) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		File keyDir = new File(apiDir, query.get("key"));
		if (query.get("key").isEmpty() || !keyDir.isDirectory()) {
			send(exchange, 403, new byte[0]);
			return;
		}
		List<String> items = new ArrayList<>();
		switch (query.get("module") + "/" + query.get("action")) {
		case "projects/list":
			for (File project : sorted(keyDir)) {
				if (project.isDirectory()) {
					items.add("{\"name\":" + quote(project.getName()) + "}");
				}
			}
			send(exchange, 200, ("{\"projects\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8));
			return;
		case "structure/list":
			File dir = new File(keyDir, query.get("project") + "/" + query.get("path"));
			if (!dir.isDirectory()) {
				break;
			}
			for (File file : sorted(dir)) {
				items.add("{\"name\":" + quote(file.getName()) + ",\"path\":" + quote(query.get("path"))
						+ ",\"type\":\"" + (file.isDirectory() ? "1" : "2") + "\"}");
			}
			send(exchange, 200, ("{\"structure\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8));
			return;
		case "object/getdata":
			File file = new File(keyDir, query.get("project") + "/" + query.get("path") + "/" + query.get("name"));
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
				return;
			}
			break;
		}
		send(exchange, 404, new byte[0]);
	}

	/**
	 * The update server: a file under ide4gr/, or NAME.zip made from the folder NAME on request.
	 */
	static void update(HttpExchange exchange, File dataDir) throws IOException {
		File file = new File(dataDir, exchange.getRequestURI().getPath());
		File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else if (!folder.equals(file) && folder.isDirectory()) {
			send(exchange, 200, zip(folder.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	/**
	 * Zips the folder, its entries under the folder's own name.
	 */
	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
				String name = folder.getParent().relativize(path).toString().replace(File.separatorChar, '/');
				boolean isDirectory = Files.isDirectory(path);
				zip.putNextEntry(new ZipEntry(isDirectory ? name + "/" : name));
				if (!isDirectory) {
					Files.copy(path, zip);
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Answers with a Content-Length, also for an empty body. */
	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		return files;
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ToolCloudServer: 127.0.0.1:" + args[0] + ", data " + args[1]);
	}
}
