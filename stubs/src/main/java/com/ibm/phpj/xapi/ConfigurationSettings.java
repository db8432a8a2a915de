/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

public class ConfigurationSettings {
	private String sapiName;
	private String sapiPrettyName;

	public void setSAPIName(String name) { this.sapiName = name; }

	public String getSAPIName() { return sapiName; }

	public void setSAPIPrettyName(String name) { this.sapiPrettyName = name; }

	public String getSAPIPrettyName() { return sapiPrettyName; }
}
