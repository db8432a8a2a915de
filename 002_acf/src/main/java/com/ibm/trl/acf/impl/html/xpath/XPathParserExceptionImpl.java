package com.ibm.trl.acf.impl.html.xpath;

import com.ibm.trl.acf.api.html.XPathParserException;
import com.ibm.trl.acf.impl.Localizer;

import java.util.Iterator;
import java.util.Locale;

/**
 * XPath parse error that can also report its message through Localizer.
 */
public class XPathParserExceptionImpl extends XPathParserException
{
	private static final long serialVersionUID = 1L;

	private static final String msgKey = "exception.in.processing.xpath";

	/** Constructor for the exception */
	public XPathParserExceptionImpl(String message)
	{
		super(message);
	}

	/** Constructor for the exception */
	public XPathParserExceptionImpl(Throwable cause)
	{
		// The message is built from the fixed key and the cause's message.
		super(Localizer.getDefaultMessage(msgKey, cause.getMessage()), cause);
	}

	/** Constructor for the exception */
	public XPathParserExceptionImpl(String message, Throwable cause)
	{
		super(message, cause);
	}

	public Iterator getLocales()
	{
		return Localizer.getSupportedLocales();
	}

	public String getMessage(Locale locale)
	{
		// This localizes the cause's message; without a cause, the plain message is returned.
		if (getCause() == null)
		{
			return getMessage();
		}
		return Localizer
				.localize(locale, msgKey, getCause().getMessage());
	}

}
