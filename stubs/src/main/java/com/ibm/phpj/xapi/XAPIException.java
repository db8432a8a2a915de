/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

public class XAPIException extends RuntimeException {
	private final XAPIExceptionCode code;

	public XAPIException(XAPIExceptionCode code) {
		super(String.valueOf(code));
		this.code = code;
	}

	public XAPIExceptionCode getCode() { return code; }
}
