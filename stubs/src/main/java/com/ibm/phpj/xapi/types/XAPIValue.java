/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.types;

/** A PHP value made by the host, such as a class constant's value. */
public class XAPIValue {
	private Object value;

	public void setString(String value) { this.value = value; }

	public Object getValue() { return value; }

	public String getString() { return value == null ? null : value.toString(); }
}
