package com.ibm.trl.acf.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up and formats localized messages from the filter's resource bundle.
 */
public class Localizer {
	// Our resource bundle lives over here
	private final static String baseName =
		"com.ibm.trl.acf.impl.resources.acf";
	
	// Here's a list of locales that we support.
	private final static List supportedLocales = new ArrayList();
	static {
		// The default locale is read once, at class load. It is listed twice if it equals ENGLISH.
		supportedLocales.add(Locale.getDefault());
		supportedLocales.add(Locale.ENGLISH);
	};

    public static Iterator getSupportedLocales() {
    	return supportedLocales.iterator();
    }
    
    public static String localize(Locale locale, String msgKey, String arg) {
    	// A null locale means the JVM default at call time. A missing key throws
    	// MissingResourceException.
    	ResourceBundle messages = 
    		ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale);
		String pattern = messages.getString(msgKey);
		// The arg replaces {0} in the pattern, so "Found {0}" with "x" gives "Found x".
		// Apostrophes in a pattern follow MessageFormat quoting.
		return MessageFormat.format(pattern, new String[] {arg});
    }
    
    public static String getDefaultMessage(String msgKey, String arg) {
    	return localize(null, msgKey, arg);
    }
}
