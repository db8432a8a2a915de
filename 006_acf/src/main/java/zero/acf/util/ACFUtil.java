/*
 * Static helpers for Content-Type strings: getEncoding takes the charset parameter from a header
 * value or falls back to utf-8, and checkContentType tests a type against prefixes.
 */
package zero.acf.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("javadoc")
public class ACFUtil
{
	private static final String CLASS_NAME = ACFUtil.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, ACFConstants.RESOURCE);

	private ACFUtil()
	{
	}

	public static final String getEncoding(String contentType)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "extractCharSet", new Object[] { contentType });

		String charset;

		int pos = contentType.indexOf(ACFConstants.CHARSET);
		// Requiring pos > 0 sends a value starting with charset to the default; otherwise the
		// first match wins and everything after the equals sign is kept, so text/html;
		// charset=ISO-8859-1 gives ISO-8859-1.
		if (pos > 0)
		{
			// skip "charset=" and take the rest of the header value
			int start = pos + ACFConstants.CHARSET.length() + 1;
			int end = contentType.length();

			charset = contentType.substring(start, end);
		}
		else
			charset = ACFConstants.DEFAULT_CHARACTER_SET;

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "extractContentCharSet", charset);

		return charset;
	}

	public static final boolean checkContentType(String ct, ArrayList<String> contentTypes)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "checkContentType", new Object[] { ct, contentTypes });

		boolean included = false;
		// An empty list leaves included false; matching is by prefix, so text/html;charset=utf-8
		// matches text/html.
		for (String contentType : contentTypes)
		{
			included = ct.startsWith(contentType);
			if (included)
				break;
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "checkContentType", included);

		return included;
	}
}
