/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

/** Base of a PHP extension written in Java; list the class in META-INF/services/com.ibm.phpj.xapi.ExtensionBaseImpl. */
public class ExtensionBaseImpl {
	private RuntimeServices runtimeServices;

	public void initExtension(RuntimeServices runtimeServices) {
		this.runtimeServices = runtimeServices;
	}

	public RuntimeServices getRuntimeServices() { return runtimeServices; }
}
