package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentDetectedException;

import java.util.Iterator;
import java.util.Locale;

/**
 * An ActiveContentDetectedException produced by ActiveContentFilters that suppress
 * (discard) any active content that they have detected.  An error message, possibly
 * localized with respect to some chosen Locale is implemented by this class.
 */
public class ACDetectedExceptionImpl extends ActiveContentDetectedException {

	private static final long serialVersionUID = 1L;
	
	// The message key by which this class' resource bundle provides a
    // localized message.
	private static String msgKey = "active.content.detected";
	
	/**
	 * Constructor takes fragment of content detected by the Active Content filter.
	 */
	public ACDetectedExceptionImpl(String detectedActiveContentFragment)
	{
		// The default message is fixed here in the JVM default locale. getMessage(Locale)
		// reformats the same key and fragment on every call, so callers can ask for any locale
		// later.
		super(Localizer.getDefaultMessage(msgKey, detectedActiveContentFragment),
				detectedActiveContentFragment);
	}

	@SuppressWarnings("unchecked")
	public Iterator getLocales()
	{
		// The locales come from Localizer's fixed list, not from a check of which bundles exist.
		return Localizer.getSupportedLocales();
	}

	public String getMessage(Locale locale)
	{
		return Localizer.localize(locale, msgKey, getDetectedActiveContentFragment());
	}

}
