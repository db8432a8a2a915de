package com.ibm.trl.acf.api;

import java.util.Iterator;
import java.util.Locale;

/**
 * Root of the exceptions of the active content filter. Each concrete exception can report its
 * message in the locales it lists.
 */
public abstract class ActiveContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActiveContentException(String message) {
		super(message);
	}

	public ActiveContentException(String message, Throwable cause) {
		super(message, cause);
	}

	public abstract Iterator getLocales();

	public abstract String getMessage(Locale locale);
}
