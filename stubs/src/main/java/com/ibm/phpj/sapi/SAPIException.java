/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.sapi;

public class SAPIException extends Exception {
	public SAPIException(String message) {
		super(message);
	}

	public SAPIException(Throwable cause) {
		super(String.valueOf(cause.getMessage()), cause);
	}
}
