/*
 * Stand-in for the app's servers (its API, images, APKs, news feed and the weather service), which
 * can't be had here. One HTTP server on this machine answers by path from a data folder; the app
 * reaches it through the JVM's proxy setting (http.proxyHost/http.proxyPort), so the host names
 * in the code stay as they are.
 *   /tab/offlinemenu/...        offlinemenu.xml         /tab/mac/null/MAC   ad.xml
 *   /tab/upgrades/...           upgrades.xml            /rss                rss.xml
 *   /tab/downloadapk/PACKAGE/.. names PACKAGE.apk when apk/ holds it, else an empty list
 *   /apk/NAME  apk/NAME         /imgtab/ICON  imgtab/ICON         /forecast/CITY  forecast/city.xml
 * Anything else, or a missing file, is 404.
 * Run: java server.StubServer PORT DATA_FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Executors;

public class StubServer {

	public static HttpServer start(int port, final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(data, exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				if (body != null)
					out.write(body);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static byte[] answer(File data, String path) throws IOException {
		String[] parts = path.split("/");
		String last = parts.length == 0 ? "" : parts[parts.length - 1];
		File file = null;
		if (path.startsWith("/tab/offlinemenu/"))
			file = new File(data, "offlinemenu.xml");
		else if (path.startsWith("/tab/mac/null/"))
			file = new File(data, "ad.xml");
		else if (path.startsWith("/tab/upgrades/"))
			file = new File(data, "upgrades.xml");
		else if (path.equals("/rss"))
			file = new File(data, "rss.xml");
		else if (path.startsWith("/tab/downloadapk/") && parts.length > 3) {
			String apk = parts[3] + ".apk";
			String list = new File(data, "apk/" + apk).isFile()
					? "<items><item><apk>" + apk + "</apk></item></items>" : "<items/>";
			return list.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/apk/"))
			file = new File(data, "apk/" + last);
		else if (path.startsWith("/imgtab/"))
			file = new File(data, "imgtab/" + last);
		else if (path.startsWith("/forecast/"))
			file = new File(data, "forecast/" + last.toLowerCase(Locale.ROOT) + ".xml");
		return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on 127.0.0.1:" + args[0]);
	}
}
