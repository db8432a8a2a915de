/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.streams;

public class ConfigurationOptions {
	private final boolean persistent;

	public ConfigurationOptions(boolean persistent) { this.persistent = persistent; }

	public boolean getPersistent() { return persistent; }
}
