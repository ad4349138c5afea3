/*
 * Drives CASFilter through Spring's mock servlet objects, with a ValidateServer on loopback
 * answering ticket validation. Only the login URL is a context parameter ("cas-login-url"); every
 * other setting is a filter init parameter on the shared config. Each run builds and inits a new
 * filter, so parameters added partway through a test apply from the next run on. Whether the
 * filter let a request through is read from chain.getRequest(), which stays null when the filter
 * redirected or answered with an error.
 */
package cn.edu.syrevo.cas.client;

import static org.junit.Assert.*;

import java.net.URLEncoder;

import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import cn.edu.syrevo.cas.client.filter.CASFilter;

public class CASFilterTest {
	private ValidateServer cas;
	private MockServletContext context = new MockServletContext();
	private MockFilterConfig config = new MockFilterConfig(context);
	private MockFilterChain chain;

	@Before
	public void setUp() throws Exception {
		cas = new ValidateServer();
		// Set on the context and not on the filter; the last test checks that a "login-url" init
		// parameter takes its place.
		context.addInitParameter("cas-login-url", "http://cas/login");
		config.addInitParameter("validate-url", cas.url);
		config.addInitParameter("logout-url", "http://cas/logout");
	}

	@After
	public void tearDown() {
		cas.stop();
	}

	/**
	 * A fresh filter and chain on every call, so init parameters added since the last run apply,
	 * and the chain's request is null unless this run passed the request on.
	 */
	private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		CASFilter filter = new CASFilter();
		filter.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		return response;
	}

	private static MockHttpServletRequest request(String uri) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		// The mock leaves the servlet path empty unless it is set, so it is made to mirror the URI
		// for rules that match on the path.
		request.setServletPath(uri);
		return request;
	}

	/**
	 * Puts a user and attributes in the session so the filter treats the request as signed in and
	 * never calls ValidateServer; the attributes hold only "cas:ou".
	 */
	private static MockHttpServletRequest signedIn(String ou) {
		MockHttpServletRequest request = request("/app/index.jsp");
		UserAttributes ua = new UserAttributes();
		ua.addAttribute("cas:ou", ou);
		request.getSession().setAttribute(CASFilter.CAS_SESSION_USER, "bob");
		request.getSession().setAttribute(CASFilter.CAS_SESSION_USER_ATTRIBUTES, ua);
		return request;
	}

	@Test
	public void signInRedirectsToLoginThenKeepsTheValidatedUser() throws Exception {
		MockHttpServletRequest request = request("/app/index.jsp");
		request.setQueryString("a=1");
		String service = URLEncoder.encode("http://localhost/app/index.jsp?a=1", "UTF-8");
		// The mock's server is localhost on port 80 over http, so no port appears in the service,
		// and the existing "a=1" query is kept.
		assertEquals("http://cas/login?service=" + service, run(request).getRedirectedUrl());
		assertNull(chain.getRequest());

		// back with a ticket; no accepted-ou is set, so every signed-in user passes
		request.setQueryString("a=1&ticket=ST-1");
		request.setParameter("ticket", "ST-1");
		cas.answer = ValidateServer.success("<cas:user>alice</cas:user><cas:ou>staff</cas:ou>");
		run(request);
		// The raw query ValidateServer saw: the same encoded service as the login redirect,
		// because getService drops "ticket=ST-1" and leaves "a=1".
		assertEquals("service=" + service + "&ticket=ST-1", cas.query);
		assertNotNull(chain.getRequest());
		assertEquals("alice", request.getSession().getAttribute(CASFilter.CAS_SESSION_USER));
		UserAttributes ua = (UserAttributes) request.getSession().getAttribute(
				CASFilter.CAS_SESSION_USER_ATTRIBUTES);
		assertEquals("staff", ua.getAttributes("cas:ou")[0]);

		// a rejected ticket goes back to login, with renew when set
		config.addInitParameter("renew", "true");
		// A new mock request carries a new session, so the user signed in above does not carry
		// over to this one.
		request = request("/app/index.jsp");
		request.setQueryString("a=1&ticket=ST-2");
		request.setParameter("ticket", "ST-2");
		cas.answer = ValidateServer.FAILURE;
		// With renew set, "renew=true" comes ahead of the service parameter.
		assertEquals("http://cas/login?renew=true&service=" + service, run(request).getRedirectedUrl());
		assertNull(request.getSession().getAttribute(CASFilter.CAS_SESSION_USER));
	}

	@Test
	public void userOutsideTheAcceptedOusIsRejected() throws Exception {
		config.addInitParameter("accepted-ou", "staff,admin");
		run(signedIn("admin"));
		assertNotNull(chain.getRequest());

		MockHttpServletResponse response = run(signedIn("student"));
		// With no rejected-url the filter answers 403 and does not call the chain.
		assertEquals(403, response.getStatus());
		assertNull(chain.getRequest());

		config.addInitParameter("rejected-url", "http://app/rejected.html");
		assertEquals("http://app/rejected.html", run(signedIn("student")).getRedirectedUrl());
	}

	@Test
	public void logoutClearsTheSessionAndGoesToCasLogout() throws Exception {
		MockHttpServletRequest request = signedIn("staff");
		request.setQueryString("logout=true");
		request.setParameter("logout", "true");
		// The backurl is the encoded URL of the current page, with the "logout=true" query still
		// on it.
		assertEquals("http://cas/logout?backurl="
				+ URLEncoder.encode("http://localhost/app/index.jsp?logout=true", "UTF-8"),
				run(request).getRedirectedUrl());
		assertNull(request.getSession().getAttribute(CASFilter.CAS_SESSION_USER));
		assertNull(request.getSession().getAttribute(CASFilter.CAS_SESSION_USER_ATTRIBUTES));
	}

	@Test
	public void ignoredUrisAndTrustedIpsPassWithoutSignIn() throws Exception {
		config.addInitParameter("ignore-uri", "/public/,/app/open.jsp");
		config.addInitParameter("trusty-ip", "10.1.2.*");
		run(request("/public/x.jsp"));
		assertNotNull(chain.getRequest());
		run(request("/app/open.jsp"));
		assertNotNull(chain.getRequest());

		MockHttpServletRequest request = request("/app/index.jsp");
		request.setRemoteAddr("10.1.2.3");
		run(request);
		assertNotNull(chain.getRequest());
		request.setRemoteAddr("10.1.3.3");
		// Reuses the request; a redirect to login means this address is not trusted.
		assertNotNull(run(request).getRedirectedUrl());
		assertNull(chain.getRequest());
	}

	@Test
	public void settingsComeFromInitParamThenContextParam() throws Exception {
		config.addInitParameter("login-url", "http://other/login");
		assertTrue(run(request("/app/index.jsp")).getRedirectedUrl().startsWith("http://other/login?"));

		// with no login-url the filter refuses to start
		try {
			// A config with a new, empty context, so "login-url" is set in neither place.
			new CASFilter().init(new MockFilterConfig());
			fail();
		} catch (ServletException e) {
		}
	}
}
