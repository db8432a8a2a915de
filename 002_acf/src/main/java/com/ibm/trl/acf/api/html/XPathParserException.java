package com.ibm.trl.acf.api.html;

import com.ibm.trl.acf.api.ActiveContentException;

/**
 * Raised when the xpath scope of a filter target cannot be parsed.
 */
public abstract class XPathParserException extends ActiveContentException {

	private static final long serialVersionUID = 1L;

	public XPathParserException(String message) {
		super(message);
	}

	public XPathParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
