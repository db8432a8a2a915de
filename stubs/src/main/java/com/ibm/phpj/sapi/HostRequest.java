/* Stand-in for the PHP engine API the PHP bridge plugs into: the request of the host program as Quercus reads it. */
package com.ibm.phpj.sapi;

import com.caucho.quercus.servlet.api.QuercusCookie;
import com.caucho.quercus.servlet.api.QuercusHttpServletRequest;
import com.caucho.quercus.servlet.api.QuercusHttpSession;
import com.caucho.quercus.servlet.api.QuercusRequestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;

/** Quercus fills no superglobal from it (the SAPI sets them) and reads no body from it. */
class HostRequest implements QuercusHttpServletRequest {
	private static String string(String key) {
		Object v = GlobalContext.zget(key, null);
		return v == null ? null : v.toString();
	}

	private static int integer(String key) {
		Object v = GlobalContext.zget(key, null);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public String getMethod() { return string("/request/method"); }
	public String getHeader(String name) { return string("/request/headers/in/" + name); }
	public Enumeration getHeaderNames() { return Collections.enumeration(GlobalContext.zlist("/request/headers/in", false)); }
	/**
	 * Parameters are always empty here, whereas a servlet request returns the values parsed from
	 * the query string and form body.
	 */
	public String getParameter(String name) { return null; }
	public String[] getParameterValues(String name) { return null; }
	public Map<String, String[]> getParameterMap() { return Collections.emptyMap(); }
	public String getContentType() { return null; }
	public String getCharacterEncoding() { return null; }
	public String getRequestURI() { return string("/request/uri"); }
	public String getQueryString() { return string("/request/queryString"); }

	@SuppressWarnings("unchecked")
	public QuercusCookie[] getCookies() {
		Map<String, List<Cookie>> in = (Map<String, List<Cookie>>) GlobalContext.zget("/request/cookies/in", null);
		List<QuercusCookie> result = new ArrayList<QuercusCookie>();
		if (in != null) {
			for (List<Cookie> list : in.values()) {
				for (Cookie c : list) {
					result.add(new HostResponse.HostCookie(c.getName(), c.getValue()));
				}
			}
		}
		// With no cookies this gives an empty array, whereas HttpServletRequest.getCookies gives
		// null when no cookies were sent.
		return result.toArray(new QuercusCookie[0]);
	}

	public String getContextPath() { return ""; }
	public String getServletPath() { return string("/request/path"); }
	public String getPathInfo() { return null; }
	public String getRealPath(String path) { return string("/config/root") + "/public" + path; }
	public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
	/** The engine asks for a host session to start a PHP one; the PHP session handler keeps the data. */
	public QuercusHttpSession getSession(boolean create) {
		final String id = String.valueOf((Object) GlobalContext.zget("/request/remoteAddress", "")) + ":" + getRemotePort();
		// getSession(false) always gives null and getSession(true) a new object on each call,
		// unlike a servlet request, which returns the existing session in both cases.
		return create ? new QuercusHttpSession() { public String getId() { return id; } } : null;
	}
	public String getLocalAddr() { return string("/request/serverName"); }
	public String getServerName() { return string("/request/serverName"); }
	public int getServerPort() { return integer("/request/serverPort"); }
	public String getRemoteHost() { return string("/request/remoteHost"); }
	public String getRemoteAddr() { return string("/request/remoteAddress"); }
	public int getRemotePort() { return integer("/request/remotePort"); }
	public String getRemoteUser() { return null; }
	public boolean isSecure() { return "https".equalsIgnoreCase(string("/request/scheme")); }
	public String getProtocol() { return string("/request/protocol"); }
	public Object getAttribute(String name) { return null; }
	public String getIncludeRequestUri() { return null; }
	public String getForwardRequestUri() { return null; }
	public String getIncludeContextPath() { return null; }
	public String getIncludeServletPath() { return null; }
	public String getIncludePathInfo() { return null; }
	public String getIncludeQueryString() { return null; }
	public QuercusRequestDispatcher getRequestDispatcher(String path) { return null; }
	public <T> T toRequest(Class<T> type) { return null; }
}
