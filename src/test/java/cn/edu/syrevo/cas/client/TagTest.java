/*
 * Runs AuthTag and LogoutTag through doStartTag and doEndTag against MockPageContext, with every
 * setting read from "cas-" context parameters and validation answered by a ValidateServer. A
 * single tag instance is reused across several requests, so the tests also check that a tag keeps
 * no result from an earlier request, since containers may pool tag handlers. The field request
 * holds the current request; run(tag) reuses it, so a test can change its parameters or session
 * between runs.
 */
package cn.edu.syrevo.cas.client;

import static org.junit.Assert.*;

import java.net.URLEncoder;

import javax.servlet.jsp.tagext.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import cn.edu.syrevo.cas.client.taglib.AuthTag;
import cn.edu.syrevo.cas.client.taglib.LogoutTag;

public class TagTest {
	private ValidateServer cas;
	private MockServletContext context = new MockServletContext();
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;

	@Before
	public void setUp() throws Exception {
		cas = new ValidateServer();
		context.addInitParameter("cas-login-url", "http://cas/login");
		context.addInitParameter("cas-validate-url", cas.url);
		context.addInitParameter("cas-logout-url", "http://cas/logout");
	}

	@After
	public void tearDown() {
		cas.stop();
	}

	/** Runs the tag on a new request to uri as a JSP page does, and gives doEndTag's result. */
	private int run(Tag tag, String uri, String remoteAddr) throws Exception {
		// The context goes into the request so the tag finds the "cas-" parameters through it.
		request = new MockHttpServletRequest(context, "GET", uri);
		request.setRemoteAddr(remoteAddr);
		return run(tag);
	}

	private int run(Tag tag) throws Exception {
		response = new MockHttpServletResponse();
		tag.setPageContext(new MockPageContext(context, request, response));
		tag.doStartTag();
		return tag.doEndTag();
	}

	private static String service(String url) throws Exception {
		return URLEncoder.encode(url, "UTF-8");
	}

	@Test
	public void authSignsInAndChecksTheOu() throws Exception {
		AuthTag tag = new AuthTag();
		tag.setAcceptedOu("staff");
		// No session user and no ticket, so the tag redirects to login and stops the page.
		assertEquals(Tag.SKIP_PAGE, run(tag, "/tag/index.jsp", "127.0.0.1"));
		assertEquals("http://cas/login?service=" + service("http://localhost/tag/index.jsp"),
				response.getRedirectedUrl());

		request.setParameter("ticket", "ST-1");
		cas.answer = ValidateServer.success("<cas:user>alice</cas:user><cas:ou>staff</cas:ou>");
		assertEquals(Tag.EVAL_PAGE, run(tag));
		assertEquals("alice", request.getSession().getAttribute("cas.client.user"));
		// the session user is kept for the next request
		request.removeParameter("ticket");
		assertEquals(Tag.EVAL_PAGE, run(tag));

		// A new request gets a new session, so bob's ticket is validated and his "student" OU is
		// checked against "staff".
		request = new MockHttpServletRequest(context, "GET", "/tag/index.jsp");
		request.setParameter("ticket", "ST-2");
		cas.answer = ValidateServer.success("<cas:user>bob</cas:user><cas:ou>student</cas:ou>");
		assertEquals(Tag.SKIP_PAGE, run(tag));
		assertEquals(403, response.getStatus());
		// The same tag now redirects to the rejected URL in place of the 403.
		tag.setRejectedUrl("http://app/rejected.html");
		assertEquals(Tag.SKIP_PAGE, run(tag));
		assertEquals("http://app/rejected.html", response.getRedirectedUrl());
	}

	@Test
	public void pooledAuthTagKeepsNoStateOfTheLastRequest() throws Exception {
		context.addInitParameter("cas-trusty-ip", "127.0.0.1");
		// The tag's own serverName, set below, is expected to win over this context parameter, as
		// the expected service URLs show.
		context.addInitParameter("cas-server-name", "ignored.example");
		AuthTag tag = new AuthTag();
		tag.setServerName("app.example");
		assertEquals(Tag.EVAL_PAGE, run(tag, "/a.jsp", "127.0.0.1"));
		assertNull(response.getRedirectedUrl());

		// Only the remote address changed; if the tag had kept the trust decision from the last
		// run this would pass without a redirect.
		assertEquals(Tag.SKIP_PAGE, run(tag, "/a.jsp", "127.0.0.2"));
		assertEquals("http://cas/login?service=" + service("http://app.example/a.jsp"),
				response.getRedirectedUrl());
		// The service follows each request's URI, so it is not cached on the tag either.
		assertEquals(Tag.SKIP_PAGE, run(tag, "/b.jsp", "127.0.0.2"));
		assertEquals("http://cas/login?service=" + service("http://app.example/b.jsp"),
				response.getRedirectedUrl());
	}

	@Test
	public void logoutEndsTheSessionAndSkipsThePage() throws Exception {
		LogoutTag tag = new LogoutTag();
		request = new MockHttpServletRequest(context, "GET", "/tag/logout.jsp");
		// Cast so the test can check afterwards that the tag invalidated the session.
		MockHttpSession session = (MockHttpSession) request.getSession();
		session.setAttribute("cas.client.user", "alice");
		assertEquals(Tag.SKIP_PAGE, run(tag));
		assertTrue(session.isInvalid());
		assertEquals("http://cas/logout?backurl=" + service("http://localhost/tag/logout.jsp"),
				response.getRedirectedUrl());
	}
}
