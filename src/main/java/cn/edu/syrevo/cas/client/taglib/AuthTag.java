/*
 * Applies the same CAS login and unit check as the filter to a single JSP page. doStartTag
 * resolves settings from tag attributes first and context init parameters otherwise, and lets a
 * trusted address skip the body. doEndTag then makes the decision, returning SKIP_PAGE after a
 * redirect or error so the rest of the page is not rendered. Login state lives in session scope
 * under the same default keys the filter uses.
 */
package cn.edu.syrevo.cas.client.taglib;

import cn.edu.syrevo.cas.client.UserAttributes;
import cn.edu.syrevo.cas.client.Util;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class AuthTag extends TagSupport {
	private String renew;
	private String loginUrl;
	private String validateUrl;
	private String loginRedirectParameter;
	private String service;
	private String serverName;
	private String acceptedOu;
	private String rejectedUrl;
	private String trustyIp;
	private String authorizedProxy;
	private String username;
	private String userAttribute;

	private Set trustyIps;
	private Set acceptedOus;
	private HttpServletRequest httpRequest;
	private HttpServletResponse httpResponse;
	/**
	 * Set by doStartTag for a trusted address, so that doEndTag allows the page without any
	 * session or ticket check.
	 */
	private boolean trusted = false;

	public int doStartTag() throws JspException {
		httpRequest = (HttpServletRequest) pageContext.getRequest();
		httpResponse = (HttpServletResponse) pageContext.getResponse();

		ServletContext context = pageContext.getServletContext();
		// Reset on each use because the same instance may serve another request before release is
		// called.
		trusted = false;
		trustyIps = new HashSet();
		if (trustyIp == null) {
			trustyIp = context.getInitParameter("cas-trusty-ip");
		}
		Util.splitToSet(trustyIp, trustyIps);
		String remoteAddr = httpRequest.getRemoteAddr();
		if (trustyIps.contains(remoteAddr) || trustyIps.contains(Util.getMaskIpv4Addr(remoteAddr))) {
			trusted = true;
			return SKIP_BODY;
		}

		// Fallback values are written back into the attribute fields, so they stay on this
		// instance until release calls resetFields.
		if (loginUrl == null) {
			loginUrl = context.getInitParameter("cas-login-url");
		}
		if (loginUrl == null) {
			throw new JspTagException(
					"'cas-login-url' parameter in servlet context is required.");
		}

		if (validateUrl == null) {
			validateUrl = context.getInitParameter("cas-validate-url");
		}

		if (loginRedirectParameter == null) {
			loginRedirectParameter = context.getInitParameter("cas-login-redirect-parameter");
			if (loginRedirectParameter == null) {
				loginRedirectParameter = "service";
			}
		}

		if (serverName == null) {
			serverName = context.getInitParameter("cas-server-name");
		}

		if (username == null) {
			username = context.getInitParameter("cas-session-user");
			if(username == null) {
				username = "cas.client.user";
			}
		}

		if (userAttribute == null) {
			userAttribute = context.getInitParameter("cas-session-userattribute");
			if (userAttribute == null) {
				userAttribute = "cas.client.userattributes";
			}
		}

		if (rejectedUrl == null) {
			rejectedUrl = context.getInitParameter("cas-rejected-url");
		}

		acceptedOus = new HashSet();
		if (acceptedOu == null) {
			acceptedOu = context.getInitParameter("cas-accepted-ou");
		}
		if (acceptedOu != null) {
			// Only the whole string is trimmed, not each item: "a, b" yields "a" and " b".
			String[] vs = acceptedOu.trim().split(",");
			for (int i = 0; i < vs.length; i++) {
				acceptedOus.add(vs[i]);
			}
		}

		// The body is included here; the authentication decision comes later, in doEndTag.
		return EVAL_BODY_INCLUDE;
	}

	private boolean inAcceptedOu(UserAttributes userAttributes) {
		return Util.containsAny(acceptedOus, userAttributes.getAttributes("cas:ou"));
	}

	public int doEndTag() throws JspException {
		if (trusted) {
			return EVAL_PAGE;
		}
		try {

			// A user already in session skips ticket validation and goes straight to the unit
			// check.
			if (pageContext.getAttribute(username, PageContext.SESSION_SCOPE) != null) {
				if (inAcceptedOu((UserAttributes) pageContext.getAttribute(
								userAttribute, PageContext.SESSION_SCOPE))) {
					return EVAL_PAGE;
				}

				if (rejectedUrl != null) {
					httpResponse.sendRedirect(rejectedUrl);
					return SKIP_PAGE;
				}

				httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				return SKIP_PAGE;
			}

			String ticket = httpRequest.getParameter("ticket");
			UserAttributes ua = null;

			String service = Util.getService(httpRequest, serverName, this.service);

			if (ticket == null || ticket.equals("")
					|| (ua = Util.getAuthenticatedUserAttributes(httpRequest,
							validateUrl, authorizedProxy, service, ticket)) == null) {
				// Unlike the filter, renew comes after the service here:
				// loginUrl?service=<service>&renew=true.
				httpResponse.sendRedirect(loginUrl + "?" + loginRedirectParameter
						+ "=" + service
						+ (renew == null || renew.equals("") ? "" : "&renew="+ renew));
				return SKIP_PAGE;
			}

			// Storing under these session keys lets later pages, and a filter configured with the
			// same keys, treat the user as logged in.
			pageContext.setAttribute(username, ua.getAttributes("cas:user")[0],
					PageContext.SESSION_SCOPE);
			pageContext.setAttribute(userAttribute, ua, PageContext.SESSION_SCOPE);

			if (inAcceptedOu(ua)) {
				return EVAL_PAGE;
			}

			if (rejectedUrl != null)
				httpResponse.sendRedirect(rejectedUrl);
			else
				httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);

			return SKIP_PAGE;

		} catch (Exception e) {
			// Any failure, including redirect I/O errors, is rethrown as a JspTagException that
			// carries only the message.
			throw new JspTagException(e.getMessage());
		}
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserAttribute(String userAttribute) {
		this.userAttribute = userAttribute;
	}

	public void setRenew(String renew) {
		this.renew = renew;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setValidateUrl(String validateUrl) {
		this.validateUrl = validateUrl;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setAcceptedOu(String acceptedOu) {
		this.acceptedOu = acceptedOu;
	}

	public void setRejectedUrl(String rejectedUrl) {
		this.rejectedUrl = rejectedUrl;
	}

	public void setTrustyIp(String trustyIp) {
		this.trustyIp = trustyIp;
	}

	public void setAuthorizedProxy(String authorizedProxy) {
		this.authorizedProxy = authorizedProxy;
	}

	public void setService(String service) {
		this.service = service;
	}

	/**
	 * Sets the name of the login redirect parameter, not the service URL.
	 */
	public void setServiceName(String serviceName) {
		this.loginRedirectParameter = serviceName;
	}

	public AuthTag() {
		resetFields();
	}

	public void release() {
		super.release();
		resetFields();
	}

	/**
	 * The sets and request and response fields are left alone because doStartTag rebuilds or
	 * reassigns them on each use.
	 */
	private void resetFields() {
		renew = null;
		loginUrl = null;
		validateUrl = null;
		service = null;
		loginRedirectParameter = null;
		serverName = null;
		acceptedOu = null;
		rejectedUrl = null;
		trustyIp = null;
		username = null;
		userAttribute = null;
		authorizedProxy = null;
		trusted = false;
	}
}
