package cn.edu.syrevo.cas.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by CASFilter and the tags.
 */
public class Util {
	/**
	 * The URL-encoded service URL: the given one, else the current request's URL less any ticket
	 * parameter, with serverName (host[:port]) in place of the request's own host when set.
	 */
	public static String getService(HttpServletRequest request, String serverName, String service)
			throws IOException {
		if (service == null) {
			StringBuffer sb = new StringBuffer(request.getScheme()).append("://");
			if (serverName != null) {
				// serverName is used as given, so no request port is added after it.
				sb.append(serverName);
			} else {
				sb.append(request.getServerName());
				int port = request.getServerPort();
				// The port is written only when it is not the scheme's default; https on 8443
				// gives "localhost:8443".
				if (!(port == 80 && "http".equals(request.getScheme()))
						&& !(port == 443 && "https".equals(request.getScheme()))) {
					sb.append(':').append(port);
				}
			}
			sb.append(request.getRequestURI());
			String query = request.getQueryString();
			if (query != null) {
				String[] params = query.split("&");
				char sep = '?';
				for (int i = 0; i < params.length; i++) {
					// Drops a bare "ticket" and any "ticket=..." but keeps names that only begin
					// with ticket, such as "ticketed=2".
					if (!params[i].equals("ticket") && !params[i].startsWith("ticket=")) {
						sb.append(sep).append(params[i]);
						sep = '&';
					}
				}
			}
			service = sb.toString();
		}
		// Encoded once here; getAuthenticatedUserAttributes appends the result as it is.
		return URLEncoder.encode(service, "UTF-8");
	}

	/**
	 * "10.1.2.3" gives "10.1.2.*"; text that is not a dotted IPv4 address comes back as it is.
	 */
	public static String getMaskIpv4Addr(String ip) {
		if (!ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			return ip;
		}
		return ip.substring(0, ip.lastIndexOf('.') + 1) + "*";
	}

	/**
	 * Adds the comma-separated entries of value to set; only the whole string is trimmed.
	 */
	public static void splitToSet(String value, Set set) {
		if (value == null) {
			return;
		}
		// An empty string still adds "" to the set, because splitting it yields one empty entry.
		String[] vs = value.trim().split(",");
		for (int i = 0; i < vs.length; i++) {
			set.add(vs[i]);
		}
	}

	/**
	 * True when any value is in set; an empty set (nothing configured) lets every value pass.
	 */
	public static boolean containsAny(Set set, String[] values) {
		if (set.isEmpty()) {
			return true;
		}
		for (int i = 0; i < values.length; i++) {
			if (set.contains(values[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates the ticket at validateUrl for the (already encoded) service. Null for a failure
	 * answer, and for a proxied ticket whose first proxy is not in authorizedProxy.
	 */
	public static UserAttributes getAuthenticatedUserAttributes(HttpServletRequest request,
			String validateUrl, String authorizedProxy, String service, String ticket)
			throws IOException {
		URL url = new URL(validateUrl + "?service=" + service + "&ticket="
				+ URLEncoder.encode(ticket, "UTF-8"));
		InputStream in = url.openStream();
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException e) {
			// Read and network errors propagate instead of counting as a failed validation.
			throw e;
		} catch (Exception e) {
			// an answer that is not XML validates nothing
			return null;
		} finally {
			in.close();
		}

		NodeList success = doc.getElementsByTagName("cas:authenticationSuccess");
		if (success.getLength() == 0) {
			return null;
		}
		UserAttributes ua = new UserAttributes();
		// "*" returns every descendant in document order, so cas:proxy inside cas:proxies is
		// collected, and cas:proxies itself gets their joined text.
		NodeList elements = ((Element) success.item(0)).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			ua.addAttribute(elements.item(i).getNodeName(), elements.item(i).getTextContent().trim());
		}

		String[] proxies = ua.getAttributes("cas:proxy");
		if (proxies.length > 0) {
			Set authorizedProxies = new HashSet();
			splitToSet(authorizedProxy, authorizedProxies);
			// Only the first proxy is checked. Unlike containsAny, an empty set here refuses every
			// proxied ticket, including when authorizedProxy is null.
			if (!authorizedProxies.contains(proxies[0])) {
				return null;
			}
		}
		return ua;
	}
}
