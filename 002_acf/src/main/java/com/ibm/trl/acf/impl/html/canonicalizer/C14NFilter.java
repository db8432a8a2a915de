/*
 * Canonicalizes every attribute value of an element before passing the element to the next filter
 * in the chain. startElement2 first loads four switches from the applicable rules through
 * setRules, then runs each attribute value through Decoder.canonicalization with those switches
 * and the filter's encoding, and forwards a rebuilt attribute set. Elements with no attributes, or
 * with no applicable rules, are forwarded unchanged, and in that case the switches are not
 * touched.
 */
package com.ibm.trl.acf.impl.html.canonicalizer;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.util.Decoder;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class C14NFilter extends Filter
{
	private static final String CLS = C14NFilter.class.getName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

	/**
	 * Keys looked up in a rule's attribute map; when the ALL key is present it decides all four
	 * switches and the other keys are ignored.
	 */
	private static final String DATASCHEMA = "dataschema";
	private static final String URL = "url";
	private static final String ENTITY_REFERENCE = "entityreference";
	private static final String WHITESPACE = "whitespace";
	private static final String ALL = "all";

	/**
	 * These switches are instance state that setRules rewrites together, so each element that
	 * reaches canonicalization sees only the values from its own rules.
	 */
	private boolean dataSchema = false;
	private boolean url = false;
	private boolean entityReference = false;
	private boolean whitespace = false;

	/**
	 * The constructor of C14NFilter.
	 */
	public C14NFilter(AbstractFilter next, FilterRule filterRule,
			Boolean isProcess, String encoding) throws ActiveContentException
	{
		super(next, filterRule, isProcess, encoding);
	}

	/**
	 * This implements the logic to be invoked 
	 * when an element is met in the html content.
	 */
	public final void startElement2(String uri, String localName,
			String qName, Attributes attrs, List applicableRules) throws SAXException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "startElement2", new Object[] { uri, localName, qName, attrs });
		
		//----------------------------------------------------------
		// if there is no attribute or no filter rule in <filter>
		//   just pass the event
		//----------------------------------------------------------
		if ((attrs.getLength() == 0) ||
			(applicableRules.size() == 0))
		{
			// The original attributes go on as received, without canonicalization.
			next.startElement(uri, localName, qName, attrs);
			
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLS, "startElement2");
			
			return;
		}
		
		//----------------------------------------------------------
		// set rules for C14N
		//----------------------------------------------------------
		setRules(applicableRules);
		
		//----------------------------------------------------------
		// create a new attributes 
		//----------------------------------------------------------
		AttributesImpl newAttrs = new AttributesImpl();
		
		//----------------------------------------------------------
		// process each attribute
		//----------------------------------------------------------
		for (int i = 0; i < attrs.getLength(); i++)
		{
			//--------------------------------------------------
			// get the value of an attribute
			//--------------------------------------------------
			String value = attrs.getValue(i);

			//--------------------------------------------------
			// C14N an attribute (value)
			//--------------------------------------------------
			try
			{
				// Each value is canonicalized on its own, in attribute order, using the encoding
				// given to the constructor.
				value = Decoder.canonicalization(value, encoding, dataSchema, entityReference, url, whitespace);
			}
			catch (UnsupportedEncodingException e)
			{
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.SEVERE, CLS, "startElement2", e.getMessage(), e);
	
				// Wrapping the encoding failure in a SAXException stops processing of this
				// element, so the next filter never receives it.
				throw new SAXException(e);
			}
			
			//--------------------------------------------------
			// add the canonicalized value to new attrs
			//--------------------------------------------------
			newAttrs.addAttribute(null, attrs.getLocalName(i), null, null, value);
		}
		
		// The rebuilt attributes keep only each local name and its canonicalized value; the
		// namespace URI, qualified name and type are passed as null.
		next.startElement(uri, localName, qName, newAttrs);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "startElement2");
	}

	/**
	 * This resets rules for C14N
	 * 
	 * @param rules
	 */
	private final void setRules(List rules)
	{
		if (rules.size() > 0)
		{
			// Only the first applicable rule is read; any later rules in the list have no effect
			// here.
			Map ruleAttributes = (Map) rules.get(0);
			
			String all = (String) ruleAttributes.get(ALL);
			if (all != null)
			{
				// Boolean.valueOf is true only for "true" in any case, so all="TRUE" turns on all
				// four switches, while all="yes" turns all four off.
				whitespace = entityReference = url = dataSchema = Boolean.valueOf(all).booleanValue();
			}
			else
			{
				// A missing key yields null, and Boolean.valueOf(null) is false, so any switch not
				// named in the rule is off.
				dataSchema = Boolean.valueOf((String) ruleAttributes.get(DATASCHEMA)).booleanValue();
				url = Boolean.valueOf((String) ruleAttributes.get(URL)).booleanValue();
				entityReference = Boolean.valueOf((String) ruleAttributes.get(ENTITY_REFERENCE)).booleanValue();
				whitespace = Boolean.valueOf((String) ruleAttributes.get(WHITESPACE)).booleanValue();
			}
		}
	}
	/**
	 * Loads a class by its name.
	 */
	static Class class$(String name) 
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class is reported as NoClassDefFoundError, carrying the original
			// exception's message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
