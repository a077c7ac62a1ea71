/*
 * Stand-in for the ad server, an outside service that can't be had here: a JDK HttpServer on a
 * loopback port, for the example and the tests. Point the library at it with
 * JuAdUtil.AD_SERVER_URL = server.url().
 *
 * /result.ad?ADID=… answers, for an ad id it holds, a banner url with its HIAD parameters, built with
 * its own address and that ad id; an unknown ad id gets an empty answer. /report.ad takes the
 * library's reports, /app.apk is the APK of a made-up app, and any other path is a small page that
 * links to it. It records the path and query of every request it receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInAdServer {
	/** The ads it holds: ad id, HIAD.ad_can_be_closed, HIAD.app_package_name, a path that opens outside. */
	private static final String[][] ADS = {
			{ "demo", "Y", "", "" },
			{ "fixed", "N", "", "" },
			{ "installed", "Y", "com.example.none,com.huawei.hiad", "" },
			{ "outside", "Y", "", "hiad2ext/" } };

	private final HttpServer server;
	private final List<String> received = new ArrayList<String>();

	public StandInAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The path and query of each request received so far. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		synchronized (this) {
			received.add(query == null ? path : path + "?" + query);
		}
		byte[] body;
		if (path.equals("/result.ad")) {
			body = banner(query.replaceAll(".*(^|&)ADID=([^&]*).*", "$2")).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/app.apk")) {
			InputStream apk = StandInAdServer.class.getResourceAsStream("app.apk");
			body = apk.readAllBytes();
			apk.close();
		} else {
			body = "<html><body><a href=\"/app.apk\">app.apk</a></body></html>".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String banner(String adId) throws IOException {
		String base = url();
		for (String[] ad : ADS) {
			if (ad[0].equals(adId)) {
				return base + "/" + ad[3] + "banner.html?HIAD.action_url="
						+ URLEncoder.encode(base + "/landing/" + adId, "UTF-8")
						+ ";HIAD.action_report_url=" + base + "/report.ad?ADID=" + adId + "&op=@actionType"
						+ ";HIAD.ad_can_be_closed=" + ad[1] + ";HIAD.app_package_name=" + ad[2] + ";";
			}
		}
		return "";
	}
}
