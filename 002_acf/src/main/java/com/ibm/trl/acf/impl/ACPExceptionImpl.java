package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentProcessorException;

import java.util.Iterator;
import java.util.Locale;

/**
 * An exception produced by Active Content Filters as they process content in some way.
 * This is an exception in the underlying filter.
 */
public class ACPExceptionImpl extends ActiveContentProcessorException {

	private static final long serialVersionUID = 1L;

	// The message key by which this class' resource bundle provides a
    // localized message.
	private static String msgKey = "exception.in.processing.active.content";
	
	/**
	 * Create an exception carrying a simple message
	 * @param message message provided
	 */
	public ACPExceptionImpl(String message)
	{
		super(message);
	}

	/**
	 * Create an exception carrying a more complex message, which provides an underlying
	 * cause Throwable.
	 * @param message simple message describing the failure
	 * @param cause underlying failure
	 */
	public ACPExceptionImpl(String message,Throwable cause)
	{
		super(message,cause);
	}

	/**
	 * Given a Throwable that is the cause, a simple message is derived from the cause's
	 * message.
	 * @param cause underlying failure
	 */
	public ACPExceptionImpl(Throwable cause)
	{
		// cause must not be null. Its message, which may itself be null, fills the key's
		// placeholder.
		super(Localizer.getDefaultMessage(msgKey, cause.getMessage()),cause);
	}
	
	@SuppressWarnings("unchecked")
	public Iterator getLocales()
	{
		return Localizer.getSupportedLocales();
	}
	
	public String getMessage(Locale locale)
	{
		// This formats from the cause's message, so the localized text matches the default text
		// built by the Throwable constructor. Without a cause, the simple message fills the
		// placeholder instead.
		Throwable cause = getCause();
		return Localizer.localize(locale, msgKey, cause == null ? getMessage() : cause.getMessage());
	}

}
