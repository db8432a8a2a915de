/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.Env;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValue;

public class VariableService {
	private final RuntimeServices services;
	private final ScriptVariables superGlobals = new ScriptVariables();

	VariableService(RuntimeServices services) { this.services = services; }

	public ScriptVariables getVariables(VariableScope scope) { return superGlobals; }

	public XAPIString createString(String value) { return new XAPIString(value); }

	public XAPIValue createValue() { return new XAPIValue(); }

	public XAPIArray createArray() { return new XAPIArray(); }

	public void setString(VariableScope scope, String name, String value, int flags) {
		superGlobals.set(name, value, false, flags);
	}

	void clear() { superGlobals.clear(); }

	void bind(Env env) { superGlobals.bind(env); }
}
