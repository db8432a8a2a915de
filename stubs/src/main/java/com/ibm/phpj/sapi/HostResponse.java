/* Stand-in for the PHP engine API the PHP bridge plugs into: PHP's header(), status and cookies into the host program's response. */
package com.ibm.phpj.sapi;

import com.caucho.quercus.servlet.api.QuercusCookie;
import com.caucho.quercus.servlet.api.QuercusHttpServletResponse;
import com.ibm.phpj.xapi.RuntimeServices;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;

class HostResponse implements QuercusHttpServletResponse {
	private final RuntimeServices services;

	HostResponse(RuntimeServices services) {
		this.services = services;
	}

	/** The engine's default type: the host program chooses its own; header() sets the script's. */
	public void setContentType(String type) { }

	@SuppressWarnings("unchecked")
	public void addHeader(String name, String value) {
		Object old = GlobalContext.zget("/request/headers/out/" + name, null);
		if (old == null) {
			setHeader(name, value);
		} else {
			List<Object> values = new ArrayList<Object>();
			if (old instanceof List) values.addAll((List<Object>) old); else values.add(old);
			values.add(value);
			GlobalContext.zput("/request/headers/out/" + name, values);
		}
	}

	public void setHeader(String name, String value) {
		GlobalContext.zput("/request/headers/out/" + name, value);
	}

	public void setStatus(int status, String message) {
		GlobalContext.zput("/request/status", status);
	}

	/**
	 * The encoding is always UTF-8 and setCharacterEncoding keeps nothing, whereas a servlet
	 * response defaults to ISO-8859-1 and takes the encoding set.
	 */
	public String getCharacterEncoding() { return "UTF-8"; }
	public void setCharacterEncoding(String encoding) { }

	/** The session cookie is left to the bound session handler, which sends its own. */
	@SuppressWarnings("unchecked")
	public void addCookie(QuercusCookie cookie) {
		if (services.getSessionService().isBound() && cookie.getName().equals(services.getSessionService().getSessionConfiguration().getSessionName())) {
			return;
		}
		javax.servlet.http.Cookie c = cookie.toCookie(javax.servlet.http.Cookie.class);
		Cookie out = new Cookie(cookie.getName(), cookie.getValue());
		if (c != null) {
			out.setPath(c.getPath());
			out.setDomain(c.getDomain());
			out.setMaxAge(c.getMaxAge());
			out.setSecure(c.getSecure());
		}
		List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out", new ArrayList<Cookie>());
		cookies.add(out);
		GlobalContext.zput("/request/cookies/out", cookies);
	}

	public boolean isCommitted() { return Boolean.TRUE.equals(GlobalContext.zget("/request/headers/sent", null)); }
	public OutputStream getOutputStream() { return services.getOutputService().getStream(); }
	public <T> T toResponse(Class<T> type) { return null; }

	static class HostCookie implements QuercusCookie {
		final String name;
		final String value;

		HostCookie(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() { return name; }
		public String getValue() { return value; }
		/**
		 * These setters keep nothing and toCookie gives null, unlike javax.servlet.http.Cookie,
		 * whose setters store each value.
		 */
		public void setVersion(int version) { }
		public void setPath(String path) { }
		public void setMaxAge(int maxAge) { }
		public void setDomain(String domain) { }
		public void setSecure(boolean secure) { }
		public void setHttpOnly(boolean httpOnly) { }
		public <T> T toCookie(Class<T> type) { return null; }
	}
}
