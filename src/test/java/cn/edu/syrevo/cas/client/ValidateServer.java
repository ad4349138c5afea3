/*
 * A small HTTP server on a free loopback port that answers /cas/serviceValidate with the XML in
 * answer and records each raw query in query. Tests set answer before the request and read query
 * after it; stop must be called to free the port.
 */
package cn.edu.syrevo.cas.client;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The CAS validation URL for the tests: records each query and answers it with the XML in answer.
 */
public class ValidateServer implements HttpHandler {
	public static final String FAILURE = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>"
			+ "<cas:authenticationFailure code='INVALID_TICKET'>no</cas:authenticationFailure></cas:serviceResponse>";

	/**
	 * Starts as a failure answer, so a validation that a test did not plan for fails.
	 */
	public String answer = FAILURE;
	public String query;
	public String url;
	private HttpServer server;

	public ValidateServer() throws IOException {
		// Port 0 lets the system choose a free port, and url is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cas/serviceValidate", this);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cas/serviceValidate";
	}

	public static String success(String elements) {
		return "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'><cas:authenticationSuccess>"
				+ elements + "</cas:authenticationSuccess></cas:serviceResponse>";
	}

	public void handle(HttpExchange exchange) throws IOException {
		// The raw, still-encoded query, so tests can compare it with URLEncoder output.
		query = exchange.getRequestURI().getRawQuery();
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public void stop() {
		server.stop(0);
	}
}
