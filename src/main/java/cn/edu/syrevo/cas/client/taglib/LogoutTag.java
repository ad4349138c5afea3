/*
 * Logs the user out by invalidating the session and redirecting to the CAS logout URL with a
 * return address, then stops the rest of the page.
 */
package cn.edu.syrevo.cas.client.taglib;

import cn.edu.syrevo.cas.client.Util;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoutTag extends TagSupport {
	private String logoutUrl;
	private String service;
	private String logoutRedirectParameter;

	public int doStartTag() throws JspException {
		try {
			HttpServletResponse response = (HttpServletResponse) pageContext
					.getResponse();
			try {
				// Any exception from invalidation, such as a session that is already invalidated,
				// is ignored so the redirect still happens.
				pageContext.getSession().invalidate();
			} catch (Exception e) {
			}

			ServletContext servletContext = pageContext.getServletContext();
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

			String serverName = servletContext.getInitParameter("cas-server-name");

			// Resolved defaults are stored in the fields and remain on this instance for later
			// uses.
			if (logoutRedirectParameter == null) {
				logoutRedirectParameter = servletContext.getInitParameter("cas-logout-redirect-parameter");
				if (logoutRedirectParameter == null) {
					logoutRedirectParameter = "backurl";
				}
			}

			if (logoutUrl == null) {
				logoutUrl = servletContext.getInitParameter("cas-logout-url");
			}

			// With the default parameter name this gives logoutUrl?backurl=<service>; the server
			// name comes only from the context parameter.
			response.sendRedirect(logoutUrl
					+ ("?" + logoutRedirectParameter + "=")
					+ Util.getService(request, serverName, service));

			return SKIP_BODY;
		} catch (IOException e) {
			throw new JspTagException(e.getMessage());
		}
	}

	public int doEndTag() {
		// SKIP_PAGE stops the rest of the page once the redirect has been sent.
		return SKIP_PAGE;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	/**
	 * Sets the name of the return-address parameter, not the address itself.
	 */
	public void setServiceName(String serviceName) {
		this.logoutRedirectParameter = serviceName;
	}

	public void setService(String service) {
		this.service = service;
	}
}
