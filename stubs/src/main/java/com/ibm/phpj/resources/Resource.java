/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.resources;

/** A PHP resource: a named handle on a Java object. */
public class Resource {
	private final String name;
	private final ResourceType type;
	private final Object implementation;

	Resource(String name, ResourceType type, Object implementation) {
		this.name = name;
		this.type = type;
		this.implementation = implementation;
	}

	public String getName() { return name; }

	public ResourceType getType() { return type; }

	public Object getImplementation() { return implementation; }

	public String toString() { return "Resource id " + name; }
}
