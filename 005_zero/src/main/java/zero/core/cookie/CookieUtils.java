package zero.core.cookie;

import java.util.Date;

import zero.network.internal.http.channel.impl.HttpDateFormat;

/**
 * Formats cookies for the Set-Cookie header.
 */
public class CookieUtils {

	/**
	 * @return the value of a Set-Cookie header for the cookie, e.g.
	 *         "id=abc; Domain=example.com; Path=/; Max-Age=60; Expires=...; Secure; HttpOnly"
	 */
	public static String toString(Cookie cookie) {
		StringBuilder sb = new StringBuilder(cookie.getName()).append('=');
		// A null value gives "name=" with an empty value.
		if (cookie.getValue() != null) {
			sb.append(cookie.getValue());
		}
		if (cookie.getDomain() != null && cookie.getDomain().length() > 0) {
			sb.append("; Domain=").append(cookie.getDomain());
		}
		if (cookie.getPath() != null && cookie.getPath().length() > 0) {
			sb.append("; Path=").append(cookie.getPath());
		}
		// Session cookies (negative maxAge) get neither attribute. Max-Age 0 sets Expires to the
		// epoch so the cookie is deleted. A maxAge of 60 gives now + 60000 ms; the 1000L keeps the
		// product from overflowing int.
		if (cookie.getMaxAge() >= 0) {
			// Expires as well, for clients that do not know Max-Age
			sb.append("; Max-Age=").append(cookie.getMaxAge()).append("; Expires=").append(HttpDateFormat.getRef()
					.getRFC1123Time(new Date(cookie.getMaxAge() == 0 ? 0 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L)));
		}
		if (cookie.isSecure()) {
			sb.append("; Secure");
		}
		if (cookie.isHttpOnly()) {
			sb.append("; HttpOnly");
		}
		return sb.toString();
	}
}
