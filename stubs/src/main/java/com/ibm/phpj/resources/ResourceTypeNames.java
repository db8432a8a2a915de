/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.resources;

public class ResourceTypeNames {
	public static String getResourceTypeName(boolean persistent) {
		return persistent ? "persistent stream" : "stream";
	}
}
