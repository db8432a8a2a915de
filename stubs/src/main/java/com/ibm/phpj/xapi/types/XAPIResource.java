/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.types;

import com.ibm.phpj.resources.Resource;

/** A resource argument of a PHP function call. */
public class XAPIResource {
	private final Resource resource;

	public XAPIResource(Resource resource) { this.resource = resource; }

	public Resource getResource() { return resource; }
}
