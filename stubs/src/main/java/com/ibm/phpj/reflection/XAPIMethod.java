/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.reflection;

public class XAPIMethod {
	private final String name;
	private final XAPIArgument[] arguments;

	public XAPIMethod(String name, XAPIArgument[] arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	public String getName() { return name; }

	public XAPIArgument[] getArguments() { return arguments; }
}
