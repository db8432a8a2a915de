package zero.core.cookie;

import java.io.Serializable;

/**
 * An HTTP cookie: received in a Cookie header (name and value only) or to be sent in a
 * Set-Cookie header (see CookieUtils.toString).
 */
public class Cookie implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The name cannot change after construction; the value and all attributes can.
	 */
	private final String name;
	private String value;
	private String path;
	private String domain;
	/** Seconds; negative means a session cookie, 0 deletes the cookie. */
	private int maxAge = -1;
	private boolean secure;
	private boolean httpOnly;

	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public void setHttpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}

	/**
	 * This gives only name=value, the form used in a Cookie header; the Set-Cookie form comes from
	 * CookieUtils.toString.
	 */
	public String toString() {
		return name + "=" + value;
	}
}
