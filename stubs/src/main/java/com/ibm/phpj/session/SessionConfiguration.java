/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.session;

import com.ibm.phpj.xapi.ConfigurationService;

/** The session.* ini settings. */
public class SessionConfiguration {
	private final ConfigurationService ini;

	SessionConfiguration(ConfigurationService ini) { this.ini = ini; }

	private String get(String name, String dflt) {
		String v = ini.getString(name);
		return v == null || v.isEmpty() ? dflt : v;
	}

	public String getSaveHandler() { return get("session.save_handler", "files"); }

	public String getSessionName() { return get("session.name", "PHPSESSID"); }

	public String getCookiePath() { return get("session.cookie_path", "/"); }

	public boolean getCookieSecure() { return ini.getBoolean("session.cookie_secure"); }

	public String getCookieDomain() { return get("session.cookie_domain", null); }

	public boolean getCookieHttpOnly() { return ini.getBoolean("session.cookie_httponly"); }

	public int getCookieLifeTime() {
		Integer i = ini.getIntegerProperty(null, "session.cookie_lifetime");
		return i == null ? 0 : i;
	}
}
