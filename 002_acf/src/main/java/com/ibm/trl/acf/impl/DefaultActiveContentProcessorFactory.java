/*
 * Chooses and builds the active content processor for a content type. Each
 * getActiveContentProcessor overload searches the type string for "json" and creates either a JSON
 * or an HTML processor. The user agent is passed to the chosen processor, and the longest overload
 * also passes a config key and stream. The one-argument form delegates to the two-argument one,
 * and no call keeps state for a later one.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.impl.html.HTMLActiveContentProcessor;
import com.ibm.trl.acf.impl.json.JSONActiveContentProcessor;
import com.ibm.trl.acf.spi.ActiveContentProcessorFactorySPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Default implementation of the ActiveContentProcessorFactory to create
 * HTML or JSON active content processors based on the input content type.
 */
public class DefaultActiveContentProcessorFactory
							implements ActiveContentProcessorFactory, ActiveContentProcessorFactorySPI
{
	/**
	 * LOGGER
	 */
	private static final String CLS = DefaultActiveContentProcessorFactory.class.getCanonicalName();
	/**
	 * The logger is bound to the filter's resource bundle, and CLS supplies the class name that
	 * the entering and exiting trace calls record.
	 */
	private static final Logger logger = Logger.getLogger(CLS,"com.ibm.trl.acf.impl.resources.acf");

	/**
	 * Content types supported
	 */
	private static final String CONTENTTYPE_JSON = "json";
	
	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessorFactory#getActiveContentProcessor(java.lang.String)
	 */
	public ActiveContentProcessor getActiveContentProcessor(String contentType)
		throws ContentTypeNotSupportedException,ActiveContentProcessorException
	{
		// A null user agent is passed on, so the type test and tracing stay in the two-argument
		// overload.
		return getActiveContentProcessor(contentType, null);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessorFactory#getActiveContentProcessor(java.lang.String, java.lang.String)
	 */
	public ActiveContentProcessor getActiveContentProcessor(String contentType,String httpUserAgent)
		throws ContentTypeNotSupportedException,ActiveContentProcessorException
	{
		// Checking FINER first means the argument array is built only when tracing is enabled.
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLS,"getActiveContentProcessor", new Object[] {contentType,httpUserAgent} );
		}
		
        ActiveContentProcessor processor = null;
		
		// The test needs "json" after the first character. "application/json" gives index 12 and a
		// JSON processor, while a bare "json" gives 0 and falls through to HTML, as does any type
		// without the word. A null contentType throws NullPointerException here.
		if ( contentType.indexOf(CONTENTTYPE_JSON) > 0 )
			processor = new JSONActiveContentProcessor(httpUserAgent);
		else
			processor = new HTMLActiveContentProcessor(httpUserAgent);
		
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLS,"getActiveContentProcessor", processor );
		}
		
        return processor;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessorFactory#getActiveContentProcessor(java.lang.String, java.lang.String, java.lang.String, java.io.InputStream)
	 */
	public ActiveContentProcessor getActiveContentProcessor(String contentType,String httpUserAgent, String configKey, InputStream configFile)
		throws ContentTypeNotSupportedException,ActiveContentProcessorException, IOException, 
		ParserConfigurationException, SAXException
	{
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLS,"getActiveContentProcessor", new Object[] {contentType,httpUserAgent,configKey,configFile} );
		}
		
        ActiveContentProcessor acProcessor = null;		
		
		// This uses the same "json" test as the two-argument overload. This method does not read
		// the config key or stream itself and only hands them to the chosen processor's
		// constructor, so their checked exceptions can come from there.
		if ( contentType.indexOf(CONTENTTYPE_JSON) > 0 )
			acProcessor = new JSONActiveContentProcessor(httpUserAgent,configKey,configFile);
		else
			acProcessor = new HTMLActiveContentProcessor(httpUserAgent,configKey,configFile);
		
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLS,"getActiveContentProcessor", acProcessor );
		}
		
        return acProcessor;
	}

	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.spi.ActiveContentProcessorFactorySPI#init(java.util.Properties)
	 */
	public void init(Properties properties) throws ActiveContentException
	{
		
	}
}
