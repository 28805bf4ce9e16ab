/*
 * Starts the portal once per JVM through StandInPortal and keeps it in a static field shared by
 * every subclass. get, post and url all read the live port from that server, so setUpClass must
 * run before any of them.
 */
package as.asac.modules;

import as.asac.stubs.StandInPortal;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import org.junit.BeforeClass;

/**
 * Starts the stand-in portal once, on a free port, and talks to it over HTTP.
 */
public abstract class PortalTestCase {

	@BeforeClass
	public static void setUpClass() throws Exception {
		// The null check lets later test classes reuse the running server instead of starting a
		// second one.
		if (_tomcat == null) {
			// Port 0 lets Tomcat choose a free port.
			_tomcat = StandInPortal.start(0);
		}
	}

	protected static Document get(String path) throws Exception {
		return Jsoup.parse(
			send(HttpRequest.newBuilder(url(path)).GET()).body());
	}

	/**
	 * Posts the names and values, in pairs, as a form.
	 */
	protected static HttpResponse<String> post(String path, String... form)
		throws Exception {

		StringBuilder sb = new StringBuilder();

		// The form must have an even length, or form[i + 1] throws; for example, ("a", "1", "b",
		// "x y") gives a=1&b=x+y& as the body.
		for (int i = 0; i < form.length; i += 2) {
			sb.append(URLEncoder.encode(form[i], StandardCharsets.UTF_8));
			sb.append('=');
			sb.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
			sb.append('&');
		}

		return send(
			HttpRequest.newBuilder(
				url(path)
			).header(
				"Content-Type", "application/x-www-form-urlencoded"
			).POST(
				HttpRequest.BodyPublishers.ofString(sb.toString())
			));
	}

	protected static URI url(String path) {
		// getLocalPort returns the port actually bound, not the 0 that was requested.
		return URI.create(
			"http://localhost:" + _tomcat.getConnector().getLocalPort() + path);
	}

	private static HttpResponse<String> send(HttpRequest.Builder builder)
		throws Exception {

		// The body is read as a string whatever the status, and the default client does not follow
		// redirects, so callers see 302 responses as they are.
		return _httpClient.send(
			builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static final HttpClient _httpClient = HttpClient.newHttpClient();
	private static Tomcat _tomcat;

}
