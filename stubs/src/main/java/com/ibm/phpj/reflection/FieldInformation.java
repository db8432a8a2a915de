/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.reflection;

import com.ibm.phpj.xapi.types.XAPIValue;

public class FieldInformation {
	private String name;
	private XAPIValue defaultValue;

	public void setName(String name) { this.name = name; }

	public String getName() { return name; }

	public void setDefaultValue(XAPIValue value) { this.defaultValue = value; }

	public XAPIValue getDefaultValue() { return defaultValue; }
}
