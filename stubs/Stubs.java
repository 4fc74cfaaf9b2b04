/*
 * Stand-ins for the two servers that PMFilter talks to, for local runs and the tests; JDK only.
 * - CAS, a sign-in service, is not rebuilt: a plain stand-in of the CAS 2.0 protocol as casclient 2.1.1
 *   speaks it, whose login takes a user name and checks no password.
 * - SINAPSI gets a small working replacement: the profile service reads users from stubs/users.txt,
 *   and the activation service marks the user signed in at the CAS stand-in activated.
 * Run from the project root: java stubs/Stubs.java [port]   (https://localhost:8443 by default).
 * The self-signed certificate for localhost is made with keytool into stubs/keystore/ (not committed).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
	static final Path DIR = Path.of("stubs");
	static final Path KEYSTORE = DIR.resolve("keystore/localhost.p12");
	static final char[] PASSWORD = "changeit".toCharArray();

	static final AtomicLong serial = new AtomicLong();
	/** service and proxy tickets: ticket -> {user, service} */
	static final Map<String, String[]> tickets = new ConcurrentHashMap<>();
	/** proxy-granting tickets and CAS sign-in cookies: ticket -> user */
	static final Map<String, String> grants = new ConcurrentHashMap<>(), signIns = new ConcurrentHashMap<>();
	static final Set<String> activated = ConcurrentHashMap.newKeySet();
	/** users.txt: {user, element path, value} in file order */
	static final List<String[]> users = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(DIR.resolve("users.txt"))) {
			int dot = line.indexOf('.'), eq = line.indexOf('=');
			if (!line.startsWith("#") && dot > 0 && eq > dot)
				users.add(new String[] { line.substring(0, dot), line.substring(dot + 1, eq), line.substring(eq + 1) });
		}
		if (!Files.exists(KEYSTORE)) {
			Files.createDirectories(KEYSTORE.getParent());
			new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost", "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12",
					"-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e), null);
			}
		});
		server.start();
		System.out.println("CAS and SINAPSI stand-ins on https://localhost:" + port + "/cas and /sinapsi");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		switch (path) {
		case "/cas/login":
			login(exchange, q.get("service"), q.get("username"));
			break;
		// Both paths are handled alike, so /serviceValidate here also accepts proxy tickets and
		// neither answer lists cas:proxies; in the CAS 2.0 protocol /serviceValidate rejects proxy
		// tickets and /proxyValidate reports the proxy chain.
		case "/cas/serviceValidate":
		case "/cas/proxyValidate":
			validate(exchange, q.get("ticket"), q.get("service"), q.get("pgtUrl"));
			break;
		case "/cas/proxy":
			String user = grants.get(String.valueOf(q.get("pgt")));
			if (user == null) {
				cas(exchange, "<cas:proxyFailure code=\"BAD_PGT\">Unknown proxy-granting ticket"
						+ "</cas:proxyFailure>");
			} else {
				String pt = "PT-" + serial.incrementAndGet();
				tickets.put(pt, new String[] { user, q.get("targetService") });
				cas(exchange, "<cas:proxySuccess><cas:proxyTicket>" + pt
						+ "</cas:proxyTicket></cas:proxySuccess>");
			}
			break;
		case "/sinapsi/profile":
			profile(exchange, q.get("ticket"), "true".equals(q.get("permission")));
			break;
		case "/sinapsi/activation":
			String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
			String signedIn = null;
			for (String cookie : cookies.split(";\\s*"))
				if (cookie.startsWith("CASTGC="))
					signedIn = signIns.get(cookie.substring(7));
			if (signedIn == null || q.get("REDIRECT_SERVICE") == null) {
				send(exchange, 403, "text/plain", "Sign in at CAS first, and name the service in REDIRECT_SERVICE", null);
			} else {
				activated.add(signedIn);
				send(exchange, 302, "text/plain", "", q.get("REDIRECT_SERVICE"));
			}
			break;
		default:
			send(exchange, 404, "text/plain", "Not found", null);
		}
	}

	/** Without a user name, the form that asks for it; with one, a sign-in cookie and a fresh ticket for the service. */
	static void login(HttpExchange exchange, String service, String username) throws IOException {
		// A CASTGC cookie from an earlier sign-in is ignored, so without a user name the form is
		// shown again; CAS instead signs in a browser that holds a valid ticket-granting cookie
		// without showing the form.
		if (username == null || username.isBlank() || service == null) {
			send(exchange, 200, "text/html", "<html><body><h1>CAS stand-in</h1><form method=\"get\">"
					+ (service == null ? "" : "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">")
					+ "User name: <input name=\"username\"> <button>Sign in</button></form></body></html>", null);
			return;
		}
		String st = "ST-" + serial.incrementAndGet(), tgc = "TGC-" + serial.incrementAndGet();
		tickets.put(st, new String[] { username.trim(), service });
		signIns.put(tgc, username.trim());
		exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgc + "; Path=/");
		send(exchange, 302, "text/plain", "", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
	}

	/** A ticket is good once, for the service it was issued for; the proxy callback gets the PGT before the answer. */
	static void validate(HttpExchange exchange, String ticket, String service, String pgtUrl) throws IOException {
		// Tickets here never expire and a renew parameter is ignored; CAS expires unvalidated
		// service tickets after a short time and honours renew.
		String[] issued = ticket == null ? null : tickets.remove(ticket);
		if (issued == null || !issued[1].equals(service)) {
			cas(exchange, "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket "
					+ escape(String.valueOf(ticket)) + " not recognized</cas:authenticationFailure>");
			return;
		}
		String pgtIou = "";
		// Any pgtUrl is called, plain http included; CAS requires an https callback whose
		// certificate it can verify.
		if (pgtUrl != null) {
			String pgt = "PGT-" + serial.incrementAndGet(), iou = "PGTIOU-" + serial.incrementAndGet();
			try (InputStream in = URI.create(pgtUrl + (pgtUrl.contains("?") ? "&" : "?") + "pgtIou=" + iou + "&pgtId=" + pgt)
					.toURL().openStream()) {
				in.readAllBytes();
				grants.put(pgt, issued[0]);
				pgtIou = "<cas:proxyGrantingTicket>" + iou + "</cas:proxyGrantingTicket>";
			} catch (IOException e) {
				System.out.println("Proxy callback " + pgtUrl + " failed, no proxy-granting ticket: " + e);
			}
		}
		cas(exchange, "<cas:authenticationSuccess><cas:user>" + escape(issued[0])
				+ "</cas:user>" + pgtIou + "</cas:authenticationSuccess>");
	}

	/** The profile of the proxy ticket's user, built from users.txt: dotted paths nest elements, in file order. */
	static void profile(HttpExchange exchange, String ticket, boolean permissions) throws IOException {
		String self = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String[] issued = ticket == null ? null : tickets.remove(ticket);
		boolean valid = issued != null && self.equals(issued[1]);
		StringBuilder xml = new StringBuilder();
		List<String> open = new ArrayList<>();
		if (valid) {
			for (String[] line : users) {
				String[] path = line[1].split("\\.");
				if (!line[0].equals(issued[0]) || !permissions && path[0].equals("permissions"))
					continue;
				int same = 0;
				while (same < open.size() && same < path.length - 1 && open.get(same).equals(path[same]))
					same++;
				while (open.size() > same)
					xml.append("</pm:").append(open.remove(open.size() - 1)).append('>');
				for (int i = same; i < path.length - 1; i++) {
					open.add(path[i]);
					xml.append("<pm:").append(path[i]).append('>');
				}
				String leaf = path[path.length - 1];
				String value = leaf.equals("accountActivated") && activated.contains(issued[0]) ? "true" : line[2];
				if (path[0].equals("permissions"))
					xml.append("<pm:permission code=\"").append(escape(leaf)).append("\">").append(escape(value)).append("</pm:permission>");
				else
					xml.append("<pm:").append(leaf).append('>').append(escape(value)).append("</pm:").append(leaf).append('>');
			}
		}
		while (!open.isEmpty())
			xml.append("</pm:").append(open.remove(open.size() - 1)).append('>');
		String answer;
		if (!valid)
			answer = "<pm:userProfileFailure code=\"INVALID_TICKET\">Proxy ticket " + escape(String.valueOf(ticket))
					+ " not valid for " + escape(self) + "</pm:userProfileFailure>";
		else if (xml.length() == 0)
			answer = "<pm:userProfileFailure code=\"UNKNOWN_USER\">User " + escape(issued[0])
					+ " is not registered in SINAPSI</pm:userProfileFailure>";
		else
			answer = "<pm:userProfileSuccess>" + xml + "</pm:userProfileSuccess>";
		xml(exchange, "<pm:serviceResponse xmlns:pm=\"urn:sinapsi:pm\">" + answer + "</pm:serviceResponse>");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void cas(HttpExchange exchange, String answer) throws IOException {
		xml(exchange, "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + answer + "</cas:serviceResponse>");
	}

	static void xml(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n", null);
	}

	static void send(HttpExchange exchange, int status, String type, String body, String location) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		if (location != null)
			exchange.getResponseHeaders().add("Location", location);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
