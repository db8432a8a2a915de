/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.resources;

public class ResourceType {
	private final String name;

	ResourceType(String name) { this.name = name; }

	public String getName() { return name; }

	public Resource createResource(String name, boolean cache, Object implementation, Object destructor) {
		return new Resource(name, this, implementation);
	}
}
