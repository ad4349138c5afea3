/*
 * A plain stand-in for the CAS sign-in server, not a CAS server: it signs in whoever gives a user
 * name, with the OUs typed in, so that the example web app can be walked through.
 * Start: java stubs/CasServer.java [port]   (8081 by default)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CasServer implements HttpHandler {
	// ticket -> {user, ous, service}; each ticket is used up by one validation
	private Map tickets = new HashMap();
	private int count = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/cas", new CasServer());
		server.start();
		System.out.println("Stand-in CAS server on http://localhost:" + port + "/cas");
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map params = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			params.putAll(parse(new String(in.readAllBytes(), "UTF-8")));
		}
		String service = (String) params.get("service");

		if (path.equals("/cas/login")) {
			String username = (String) params.get("username");
			// Unlike a CAS server, this stub ignores a renew parameter and asks for no password;
			// any user name that is not blank is accepted.
			if (!"POST".equals(exchange.getRequestMethod()) || username == null || username.trim().equals("")) {
				send(exchange, 200, "text/html", "<html><body><h1>Sign in</h1>"
						+ "<form method='post' action='/cas/login'>"
						+ "User name <input name='username'><br>"
						+ "OUs (comma-separated) <input name='ou'><br>"
						+ "<input type='hidden' name='service' value='" + escape(service) + "'>"
						+ "<input type='submit' value='Sign in'></form></body></html>");
				return;
			}
			String ticket = "ST-" + (++count);
			tickets.put(ticket, new String[] { username.trim(), (String) params.get("ou"), service });
			exchange.getResponseHeaders().set("Location",
					service + (service.indexOf('?') < 0 ? "?" : "&") + "ticket=" + ticket);
			send(exchange, 302, "text/plain", "");
		} else if (path.equals("/cas/serviceValidate")) {
			String[] issued = (String[]) tickets.remove(params.get("ticket"));
			StringBuffer xml = new StringBuffer("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
			if (issued != null && issued[2] != null && issued[2].equals(service)) {
				xml.append("<cas:authenticationSuccess>\n<cas:user>" + escape(issued[0]) + "</cas:user>\n");
				String[] ous = issued[1] == null ? new String[0] : issued[1].split(",");
				for (int i = 0; i < ous.length; i++) {
					if (!ous[i].trim().equals(""))
						xml.append("<cas:ou>" + escape(ous[i].trim()) + "</cas:ou>\n");
				}
				xml.append("</cas:authenticationSuccess>\n");
			} else {
				// Every failure gets the code INVALID_TICKET here, including a service that does
				// not match; the CAS protocol uses INVALID_SERVICE for that case and
				// INVALID_REQUEST for missing parameters.
				xml.append("<cas:authenticationFailure code='INVALID_TICKET'>ticket "
						+ escape((String) params.get("ticket")) + " not recognized</cas:authenticationFailure>\n");
			}
			send(exchange, 200, "text/xml", xml.append("</cas:serviceResponse>\n").toString());
		} else if (path.equals("/cas/logout")) {
			String back = (String) params.get("backurl");
			send(exchange, 200, "text/html", "<html><body><p>You are signed out.</p>"
					+ (back == null ? "" : "<a href='" + escape(back) + "'>Back</a>") + "</body></html>");
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private static Map parse(String query) throws IOException {
		Map params = new HashMap();
		if (query != null && !query.equals("")) {
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
							URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
