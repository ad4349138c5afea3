/*
 * Guards HTTP requests with CAS login and an organizational-unit check. init resolves every
 * setting once and fills the three sets, and doFilter only reads them afterwards, so one instance
 * serves all requests. Each request is tested in a fixed order. A logout parameter clears the user
 * and redirects, and ignored URIs and trusted addresses pass straight through. A session without a
 * user must present a ticket that validates, or it is sent to login. Last, the user's cas:ou
 * values must match the accepted set or the request is rejected.
 */
package cn.edu.syrevo.cas.client.filter;

import cn.edu.syrevo.cas.client.UserAttributes;
import cn.edu.syrevo.cas.client.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CASFilter implements Filter {
	/**
	 * Defaults used by init only when neither the filter nor the context supplies a value; AuthTag
	 * falls back to the same key strings, so both can read one login.
	 */
	public static final String CAS_SESSION_USER = "cas.client.user";
	public static final String CAS_SESSION_USER_ATTRIBUTES = "cas.client.userattributes";
	public static final String CAS_LOGOUT_PARAMETER = "logout";
	public static final String CAS_LOGIN_REDIRECT_PARAMETER = "service";
	public static final String CAS_LOGOUT_REDIRECT_PARAMETER = "backurl";

	private Set trustyIps = new HashSet();
	private Set ignoreUris = new HashSet();
	private Set acceptedOus = new HashSet();
	private String loginUrl;
	private String validateUrl;
	private String logoutUrl;
	private String authorizedProxy;
	private String logoutRedirectUrl;
	private String loginRedirectUrl;
	private String renew;
	private String serverName;
	private String rejectedUrl;
	private String sessionUserKey;
	private String sessionUserAttributesKey;
	private String logoutParameter;
	private String loginRedirectParameter;
	private String logoutRedirectParameter;

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest)
				|| !(response instanceof HttpServletResponse))
			throw new ServletException("CASFilter protects only HTTP resources");

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		HttpSession session = httpRequest.getSession();

		// Logout is checked before anything else, so it also works on ignored URIs and trusted
		// addresses, and only the value "true" triggers it. The two session keys are removed
		// rather than invalidating the session, and the browser goes to logoutUrl with the value
		// from Util.getService as the return address.
		if ("true".equals(httpRequest.getParameter(logoutParameter))) {
			session.removeAttribute(sessionUserKey);
			session.removeAttribute(sessionUserAttributesKey);
			httpResponse.sendRedirect(logoutUrl
					+ "?"
					+ logoutRedirectParameter
					+ "="
					+ Util.getService(httpRequest, serverName,
							logoutRedirectUrl));

			return;
		}

		// getPathInfo is null when nothing follows the servlet path; the guard keeps the text
		// "null" from being appended.
		String pathInfo = httpRequest.getPathInfo();
		String requestUri = httpRequest.getServletPath()
				+ (pathInfo == null ? "" : pathInfo);

		// A URI is ignored if it is listed exactly or if its directory prefix is listed: for
		// "/public/a.jsp" the second lookup is "/public/". With no slash, lastIndexOf gives -1 and
		// the prefix looked up is the empty string.
		if (ignoreUris.contains(requestUri)
				|| ignoreUris.contains(requestUri.substring(0,
						requestUri.lastIndexOf("/") + 1))) {
			chain.doFilter(request, response);
			return;
		}

		String ip = httpRequest.getRemoteAddr();

		// The remote address matches either as-is or in the form returned by Util.getMaskIpv4Addr,
		// so a set entry may name a single address or that masked form.
		if (trustyIps.contains(ip) || trustyIps.contains(Util.getMaskIpv4Addr(ip))) {
			chain.doFilter(request, response);
			return;
		}

		// Only a session without a user goes through ticket validation; once the user is stored,
		// later requests go straight to the unit check.
		if (session == null || session.getAttribute(sessionUserKey) == null) {
			String ticket = httpRequest.getParameter("ticket");
			UserAttributes ua = null;
			String service = Util.getService(httpRequest, serverName, loginRedirectUrl);

			// The assignment inside the condition runs only for a non-empty ticket, so a missing,
			// empty or rejected ticket all lead to login. With renew "true" the URL is
			// loginUrl?renew=true&service=<service>, otherwise loginUrl?service=<service>, using
			// the configured parameter name.
			if (ticket == null || ticket.equals("")
					|| (ua = Util.getAuthenticatedUserAttributes(httpRequest,
							validateUrl, authorizedProxy, service, ticket)) == null) {
				httpResponse.sendRedirect(loginUrl
						+ (renew == null || renew.equals("") ? "?"
								: ("?renew=" + renew + "&"))
						+ loginRedirectParameter
						+ "="
						+ service);
				return;
			}

			if (session == null)
				session = httpRequest.getSession(true);

			// The first cas:user value becomes the marker tested above, and the whole attribute
			// object is kept for the unit check below.
			session.setAttribute(sessionUserKey, ua.getAttributes("cas:user")[0]);
			session.setAttribute(sessionUserAttributesKey, ua);
		}

		UserAttributes attributes = (UserAttributes) session
				.getAttribute(sessionUserAttributesKey);

		// The unit check runs on every request that was not bypassed, not only right after login;
		// a failing user goes to rejectedUrl if set, else gets 403.
		if (Util.containsAny(acceptedOus, attributes.getAttributes("cas:ou"))) {
			chain.doFilter(httpRequest, httpResponse);
		} else if (rejectedUrl != null)
			httpResponse.sendRedirect(rejectedUrl);
		else
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);

		return;

	}

	/**
	 * Each setting comes from the filter parameter first, then a "cas-" context parameter, then a
	 * constant where one exists; only a missing login-url throws, which keeps the filter out of
	 * service.
	 */
	public void init(FilterConfig config) throws ServletException {
		ServletContext context = config.getServletContext();
		//cas-login-url required
		loginUrl = config.getInitParameter("login-url");
		if (loginUrl == null) {
			loginUrl = context.getInitParameter("cas-login-url");
		}
		if (loginUrl == null) {
			throw new ServletException("'login-url' parameter is required.");
		}
		//optional
		logoutUrl = config.getInitParameter("logout-url");
		if (logoutUrl == null) {
			logoutUrl = context.getInitParameter("cas-logout-url");
		}
		//optional
		validateUrl = config.getInitParameter("validate-url");
		if (validateUrl == null) {
			validateUrl = context.getInitParameter("cas-validate-url");
		}
		//optional
		sessionUserKey = config.getInitParameter("session-user");
		if (sessionUserKey == null) {
			sessionUserKey = context.getInitParameter("cas-session-user");
		}
		if (sessionUserKey == null) {
			sessionUserKey = CAS_SESSION_USER;
		}
		//optional
		sessionUserAttributesKey = config
				.getInitParameter("session-userattribute");
		if (sessionUserAttributesKey == null) {
			sessionUserAttributesKey = context
					.getInitParameter("cas-session-userattribute");
		}
		if (sessionUserAttributesKey == null) {
			sessionUserAttributesKey = CAS_SESSION_USER_ATTRIBUTES;
		}
		//optional
		logoutParameter = config.getInitParameter("logout-parameter");
		if (logoutParameter == null) {
			logoutParameter = CAS_LOGOUT_PARAMETER;
		}
		//optional
		loginRedirectUrl = config.getInitParameter("login-redirect-url");
		if (loginRedirectUrl == null) {
			loginRedirectUrl = context.getInitParameter("cas-login-redirect-url");
		}
		//optional
		logoutRedirectUrl = config.getInitParameter("logout-redirect-url");
		if (logoutRedirectUrl == null) {
			logoutRedirectUrl = context.getInitParameter("cas-logout-redirect-url");
		}
		//optional
		loginRedirectParameter = config.getInitParameter("login-redirect-parameter");
		if (loginRedirectParameter == null) {
			loginRedirectParameter = context.getInitParameter("cas-login-redirect-parameter");
		}
		if (loginRedirectParameter == null) {
			loginRedirectParameter = CAS_LOGIN_REDIRECT_PARAMETER;
		}
		//optional
		logoutRedirectParameter = config.getInitParameter("logout-redirect-parameter");
		if (logoutRedirectParameter == null) {
			logoutRedirectParameter = context.getInitParameter("cas-logout-redirect-parameter");
		}
		if (logoutRedirectParameter == null) {
			logoutRedirectParameter = CAS_LOGOUT_REDIRECT_PARAMETER;
		}
		//optional
		authorizedProxy = config.getInitParameter("authorized-proxy");
		if (authorizedProxy == null) {
			authorizedProxy = context.getInitParameter("cas-authorized-proxy");
		}
		//optional
		renew = config.getInitParameter("renew");
		//optional
		serverName = config.getInitParameter("server-name");
		if (serverName == null) {
			serverName = context.getInitParameter("cas-server-name");
		}
		//optional
		String acceptedOusString = config.getInitParameter("accepted-ou");
		if (acceptedOusString == null) {
			acceptedOusString = context.getInitParameter("cas-accepted-ou");
		}
		Util.splitToSet(acceptedOusString, acceptedOus);
		//optional
		rejectedUrl = config.getInitParameter("rejected-url");
		if (rejectedUrl == null) {
			rejectedUrl = context.getInitParameter("cas-rejected-url");
		}
		//optional
		String ignoreUrisString = config.getInitParameter("ignore-uri");
		if (ignoreUrisString == null) {
			ignoreUrisString = context.getInitParameter("cas-ignore-uri");
		}
		Util.splitToSet(ignoreUrisString, ignoreUris);
		//optional
		String trustyIpsString = config.getInitParameter("trusty-ip");
		if (trustyIpsString == null) {
			trustyIpsString = context.getInitParameter("cas-trusty-ip");
		}
		Util.splitToSet(trustyIpsString, trustyIps);
	}

	public void destroy() {
	}
}
