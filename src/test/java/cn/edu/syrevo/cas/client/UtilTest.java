/*
 * Unit tests for Util's service URL building, IPv4 masking and proxy check; the last test needs a
 * ValidateServer, which it stops in finally.
 */
package cn.edu.syrevo.cas.client;

import static org.junit.Assert.*;

import java.net.URLEncoder;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UtilTest {
	@Test
	public void serviceLeavesOutTheTicketAndKeepsTheRest() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/x.jsp");
		request.setScheme("https");
		request.setServerPort(8443);
		// "ticketed=2" survives because only a bare "ticket" or a "ticket=" prefix is dropped;
		// 8443 is not the https default, so the port stays.
		request.setQueryString("ticket=ST-1&a=1&ticketed=2");
		assertEquals(URLEncoder.encode("https://localhost:8443/app/x.jsp?a=1&ticketed=2", "UTF-8"),
				Util.getService(request, null, null));
		request.setQueryString("ticket=ST-1");
		// serverName replaces both host and port, and with the ticket as the only parameter no "?"
		// is left.
		assertEquals(URLEncoder.encode("https://app.example/app/x.jsp", "UTF-8"),
				Util.getService(request, "app.example", null));
		// A given service is returned as it is, only encoded.
		assertEquals(URLEncoder.encode("http://app/given?x=1", "UTF-8"),
				Util.getService(request, "app.example", "http://app/given?x=1"));
	}

	@Test
	public void onlyDottedIpv4AddressesAreMasked() {
		assertEquals("10.1.2.*", Util.getMaskIpv4Addr("10.1.2.3"));
		assertEquals("0:0:0:0:0:0:0:1", Util.getMaskIpv4Addr("0:0:0:0:0:0:0:1"));
	}

	@Test
	public void proxiedTicketIsRefusedUnlessItsProxyIsAuthorized() throws Exception {
		ValidateServer cas = new ValidateServer();
		try {
			cas.answer = ValidateServer.success("<cas:user>alice</cas:user>"
					+ "<cas:proxies><cas:proxy>https://p1/cb</cas:proxy><cas:proxy>https://p2/cb</cas:proxy></cas:proxies>");
			// The request argument is not used, so null works. A null authorizedProxy leaves the
			// set empty and the ticket is refused, unlike containsAny, where an empty set lets
			// every value pass.
			assertNull(Util.getAuthenticatedUserAttributes(null, cas.url, null, "s", "PT-1"));
			// Only the first proxy in the answer is checked, so authorizing p2 alone is not
			// enough.
			assertNull(Util.getAuthenticatedUserAttributes(null, cas.url, "https://p2/cb", "s", "PT-1"));
			UserAttributes ua = Util.getAuthenticatedUserAttributes(null, cas.url,
					"https://p0/cb,https://p1/cb", "s", "PT-1");
			assertEquals("alice", ua.getAttributes("cas:user")[0]);
			// Every cas:proxy element is kept, in document order.
			assertEquals(2, ua.getAttributes("cas:proxy").length);
		} finally {
			cas.stop();
		}
	}
}
