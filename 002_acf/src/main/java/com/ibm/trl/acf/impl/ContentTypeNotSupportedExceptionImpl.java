package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ContentTypeNotSupportedException;

import java.util.Iterator;
import java.util.Locale;

/**
 * An exception raised when the Active Content Filter recognizes a 
 * Content Type as one it does not process.
 * Message has been localized based on a chosen Locale (if possible), otherwise
 * defaults to whatever the JRE would have chosen.
 */
public class ContentTypeNotSupportedExceptionImpl extends ContentTypeNotSupportedException {
	
	private static final long serialVersionUID = 1L;
	
	// The message key by which this class' resource bundle provides a
    // localized message.
	private static String msgKey = "exception.contenttype.not.supported";
	
	/**
	 * Creates the exception with a simple message.
	 * @param message message provided
	 */
	public ContentTypeNotSupportedExceptionImpl(String message)
	{
		super(message);
	}
	
	@SuppressWarnings("unchecked")
	public Iterator getLocales()
	{
		// The locales come from Localizer's fixed list, not from the bundles actually present.
		return Localizer.getSupportedLocales();
	}
	
	public String getMessage(Locale locale)
	{
		// The localized text comes from the cause's message when there is a cause, otherwise
		// from the message given to the constructor.
		return Localizer.localize(locale, msgKey, getCause() != null ? getCause().getMessage() : getMessage());
	}
}
