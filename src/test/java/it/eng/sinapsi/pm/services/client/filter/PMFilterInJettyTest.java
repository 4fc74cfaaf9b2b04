/*
 * Runs the example web application in an embedded Jetty on port 8080 against the HTTPS stubs
 * process on 8443, which it starts and waits for first. It checks the filter's redirects end to
 * end: access by permission code, activation, an unknown user, and a forged proxy ticket. Each
 * test signs in with a fresh HttpClient and a cookie jar. open() follows redirects by hand, and
 * can stop before a chosen address so a test can inspect a redirect without triggering its side
 * effect.
 */
package it.eng.sinapsi.pm.services.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eng.sinapsi.pm.services.client.HttpUserProfileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example web application of src/main/webapp in Jetty, with the stand-ins of stubs/ for CAS and
 * SINAPSI, driven as a browser would: following redirects, with a cookie jar.
 */
public class PMFilterInJettyTest {

	private static final String APP = "http://localhost:8080";
	private static final String SINAPSI = "https://localhost:8443/sinapsi";
	/**
	 * The first test expects mrossi to reach this page with SERV1 but not with SERV9.
	 */
	private static final String PAGE = APP + "/secure/index.html?codServ=SERV1";

	private static Process stubs;
	private static Server jetty;
	private static SSLContext trustingStubs;

	private HttpClient browser;
	/** where the browser is: the page it shows, or the address it stopped before */
	private String url;
	private String body;

	@BeforeClass
	public static void startStubsAndJetty() throws Exception {
		stubs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Stubs.java")
				.redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
		// Polls every 500 ms and gives up after 120 tries. The port opens only after Stubs has
		// created its keystore, so the file read below exists by then.
		for (int i = 0; !listening(8443); i++) {
			assertTrue("the stubs did not start, see target/stubs.log", i < 120);
			Thread.sleep(500);
		}
		// Trusts only the stubs' self-signed certificate; the same context serves the test browser
		// and, through the default socket factory, the filter inside Jetty.
		KeyStore certificate = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/keystore/localhost.p12")) {
			certificate.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(certificate);
		trustingStubs = SSLContext.getInstance("TLS");
		trustingStubs.init(null, tmf.getTrustManagers(), null);
		// what -Djavax.net.ssl.trustStore does for the Jetty that mvn jetty:run-forked starts
		HttpsURLConnection.setDefaultSSLSocketFactory(trustingStubs.getSocketFactory());

		jetty = new Server(8080);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading lets the webapp use the filter classes and libraries already
		// on the test classpath.
		app.setParentLoaderPriority(true);
		jetty.setHandler(app);
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (jetty != null)
			jetty.stop();
		stubs.destroy();
	}

	@Test
	public void activatedUserReachesOnlyItsServices() throws Exception {
		signIn("mrossi", null);
		// The final address still carries the service ticket appended after the existing query, so
		// it is cut off before comparing.
		assertEquals(PAGE, url.replaceAll("&ticket=.*", ""));
		assertTrue(body.contains("Protected page"));

		open(APP + "/secure/index.html?codServ=SERV9", null);
		assertEquals(APP + "/noauth.html?", url);
	}

	@Test
	public void notActivatedUserGoesToActivationUntilActivated() throws Exception {
		String activation = SINAPSI + "/activation?REDIRECT_SERVICE=" + URLEncoder.encode(PAGE, StandardCharsets.UTF_8);
		// Stopping before the activation address keeps the browser from activating the user during
		// sign-in; the next open checks that a later request is sent there again.
		signIn("lbianchi", "/sinapsi/activation");
		assertEquals(activation, url);
		open(PAGE, "/sinapsi/activation");
		assertEquals(activation, url);

		// Following the activation URL with the sign-in cookie marks the user activated and sends
		// the browser back to the page, which now opens.
		open(activation, null);
		assertEquals(PAGE, url);
		assertTrue(body.contains("Protected page"));
	}

	@Test
	public void userUnknownToSinapsiGoesToTheErrorPage() throws Exception {
		signIn("nobody", null);
		// \Q...\E quotes the fixed prefix so that ? and . match literally; the message only has to
		// be non-empty.
		assertTrue(url, url.matches("\\Q" + APP + "/error.html?errocode=UNKNOWN_USER&errormessage=\\E.+"));
	}

	@Test
	public void profileReaderGivesSinapsiErrorForABadTicket() throws Exception {
		HttpUserProfileReader reader = new HttpUserProfileReader();
		reader.setSinapsiUrl(SINAPSI + "/profile");
		reader.setProxyTicket("PT-forged");
		reader.readUserProfile(true);
		assertFalse(reader.isResponseSuccessful());
		assertEquals("INVALID_TICKET", reader.getErrorCode());
		assertTrue(reader.getErrorMessage().contains("PT-forged"));
	}

	/** Asks for the page, which leads to the CAS login form, and signs in there as the user. */
	private void signIn(String user, String stopBefore) throws Exception {
		// A new client per sign-in starts with an empty cookie jar, so no CAS cookie or
		// application session carries over between tests.
		browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).sslContext(trustingStubs).build();
		open(PAGE, null);
		assertTrue(url, url.startsWith("https://localhost:8443/cas/login?service="));
		open(url + "&username=" + user, stopBefore);
	}

	/** Follows redirects, and stops before an address that contains stopBefore. */
	private void open(String address, String stopBefore) throws Exception {
		url = address;
		// HttpClient follows no redirects by default, so this loop does, resolving a relative
		// Location against the address that answered.
		for (;;) {
			HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url)).build(),
					HttpResponse.BodyHandlers.ofString());
			body = response.body();
			Optional<String> next = response.headers().firstValue("Location");
			if (next.isEmpty())
				return;
			url = response.uri().resolve(next.get()).toString();
			if (stopBefore != null && url.contains(stopBefore))
				return;
		}
	}

	/**
	 * Any failure to connect counts as not listening yet.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
