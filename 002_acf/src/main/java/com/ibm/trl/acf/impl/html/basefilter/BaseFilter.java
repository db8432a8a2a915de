package com.ibm.trl.acf.impl.html.basefilter;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.html.StreamingSerializer;
import com.ibm.trl.acf.impl.util.Decoder;
import com.ibm.trl.html.InsTokenizer;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Removes or flags elements and attribute values that match the configured rules while passing
 * other SAX events to the next filter. countRemoveTag tracks how deep we are inside a removed
 * element, so all nested content is dropped until its end tag.
 */
public class BaseFilter extends Filter {

	private static final String CLS=BaseFilter.class.getName();
	private static final Logger logger=Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");
	private static ResourceBundle bundle=logger.getResourceBundle();

	private static final String C14N                      = "c14n";
	private static final String C14N_DATASCHEMA           = "dataschema";
	private static final String C14N_URL                  = "url";
	private static final String C14N_ENTITY_REFERENCE     = "entityreference";
	private static final String C14N_WHITESPACE           = "whitespace";
	private static final String C14N_ALL                  = "all";
	private static final String TAG                       = "tag";
	private static final String ATTRIBUTE                 = "attribute";
	private static final String ATTRIBUTE_CRITERION       = "attribute-criterion";
	private static final String VALUE                     = "value";
	private static final String VALUE_CRITERION           = "value-criterion";
	private static final String ACTION                    = "action";

	/**
	 * Zero means events pass through. Each start tag inside a removed element adds one and each
	 * end tag subtracts one, so the count returns to zero exactly at the removed element's own end
	 * tag.
	 */
	private int countRemoveTag=0;
	private String removedContent=null;
	/**
	 * Holds the converted Rule list for the last rules list seen. It is reused only when the same
	 * list instance arrives again, because the check is by reference, not by contents.
	 */
	private List cache=null;
	private List rulesInMapForCache=null;

	/**
	 * Canonicalization flags are read from the first c14n rule only and then kept for the life of
	 * this filter, even if later rule lists carry different settings.
	 */
	private boolean c14n_loaded=false;
	private boolean c14n=false;
	private boolean c14n_dataSchema=false;
	private boolean c14n_url=false;
	private boolean c14n_entityReference=false;
	private boolean c14n_whitespace=false;

	/**
	 * Initialize this Filter.
	 * @param next
	 * @param filterRule
	 * @param isProcess
	 * @param encoding encoding of the input message.
	 * @throws ActiveContentException
	 */
	public BaseFilter(AbstractFilter next, FilterRule filterRule, Boolean isProcess,String encoding)
	throws ActiveContentException
	{
		super(next, filterRule, isProcess, encoding);
	}

	/**
	 * Process the markup to remove active content.
	 * @param attrs Attributes
	 * @param applicableRules These rules will be used to identify the active content markup.
	 * @exception SAXException if a SAX exception occurs during the processing.
	 */
	public final void startElement2(String uri, String localName, String qName, 
			Attributes attrs, List applicableRules)
	throws SAXException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startElement2",
				new Object[]{uri, localName, qName, attrs, applicableRules}
			);
		}
		
		// An element with no applicable rules is forwarded unless it sits inside a removed
		// element. Elements inside a removed element are counted and dropped by the branch below.
		if((applicableRules==null || applicableRules.size()==0) && countRemoveTag==0) {
			next.startElement(uri, localName, qName, attrs);
		} else if(countRemoveTag>0) {
				if(logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLS, "startElement2", 
							MessageFormat.format(bundle.getString("removing.start.tag"), 
									new String[]{
										StreamingSerializer.formatStartTag(localName, attrs)}
							));
				countRemoveTag++;
		} else {
			// Convert before filtering because filterElement expects Rule objects, not the raw
			// attribute maps.
			applicableRules=changeRuleFormat(applicableRules);
			filterElement(applicableRules, uri, localName, qName, attrs);
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startElement2");
		}
	}

	/**
	 * Send the substring of ch to the next Filter.
	 * @param ch ch[]
	 * @param start start index
	 * @param length length
	 * @exception SAXException if SAXException occurs during the filtering.
	 */
	public final void characters(char ch[], int start, int length) throws SAXException {
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "characters", new Object[]{new String(ch, start, length)});
		}
		// Text is forwarded only while no removal is in progress.
		if(countRemoveTag==0) {
			next.characters(ch, start, length);
		} else {
			if(logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLS, "characters", MessageFormat.format(
					bundle.getString("removing.characters"),
					new String[]{new String(ch, start, length)}
				));
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "characters");
		}
	}

	/**
	 * Send the end tag to the next filter.
	 * @param uri the name space URI
	 * @param localName the local name
	 * @param qName the qualified name
	 * @exception SAXException if SAXException occurs during the filtering.
	 */
	public final void endElement2(String uri, String localName, String qName) 
	throws SAXException 
	{
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endElement2", new Object[]{uri, localName, qName});
		}
		// When this decrement brings countRemoveTag back to zero, the end tag of the removed
		// element itself has been swallowed and normal forwarding resumes.
		if(countRemoveTag==0) 
			next.endElement(uri, localName, qName);
		else {
			if(logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLS, "endElement2", MessageFormat.format(
					bundle.getString("removing.end.tag"), new String[]{localName}
				));
			countRemoveTag--;
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endElement2");
		}
	}

	/**
	 * This method change the format of rules.
	 * @return List of {@link Rule}.
	 */
	private final List changeRuleFormat(List rulesInMap) {
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "changeRuleFormat", new Object[]{rulesInMap});
		}
		List ret;
		// Rebuild when nothing is cached yet or when a different list object is passed. An equal
		// but distinct list still triggers a rebuild.
		if(cache==null || rulesInMap!=rulesInMapForCache) {
			rulesInMapForCache=rulesInMap;
			ret=new ArrayList();
			String tag, attribute, attributeCriterion, value, valueCriterion, action;
			Map ruleAttributes;
			for(int i=0;i<rulesInMap.size();i++){
				ruleAttributes=(Map)rulesInMap.get(i);
				
				// A null or non-"true" c14n entry yields false, so that map is treated as a tag or
				// attribute rule instead.
				boolean c14n=Boolean.valueOf((String)ruleAttributes.get(C14N)).booleanValue();
				if(c14n) {
					if(!c14n_loaded) {
						// When "all" is present it overrides the individual flags. For example,
						// all="true" sets all five flags to true whatever the other keys say.
						String all=(String)ruleAttributes.get(C14N_ALL);
						if(all!=null) {
							c14n_dataSchema
							=c14n_url
							=c14n_entityReference
							=c14n_whitespace
							=this.c14n
							=Boolean.valueOf(all).booleanValue();
						} else {
							c14n_dataSchema     =Boolean.valueOf((String)ruleAttributes.get(C14N_DATASCHEMA)).booleanValue();
							c14n_url            =Boolean.valueOf((String)ruleAttributes.get(C14N_URL)).booleanValue();
							c14n_entityReference=Boolean.valueOf((String)ruleAttributes.get(C14N_ENTITY_REFERENCE)).booleanValue();
							c14n_whitespace     =Boolean.valueOf((String)ruleAttributes.get(C14N_WHITESPACE)).booleanValue();
							// Canonicalization is on overall if any single kind is requested.
							this.c14n           =(c14n_dataSchema || c14n_url || c14n_entityReference || c14n_whitespace);
						}
						c14n_loaded=true;
					}
				} else {
					
					tag=(String)ruleAttributes.get(TAG);
					attribute=(String)ruleAttributes.get(ATTRIBUTE);

					// A map naming neither a tag nor an attribute cannot match anything, so it is
					// skipped rather than turned into a Rule.
					if(tag!=null || attribute!=null){
						attributeCriterion=(String)ruleAttributes.get(ATTRIBUTE_CRITERION);
						value=(String)ruleAttributes.get(VALUE);
						valueCriterion=(String)ruleAttributes.get(VALUE_CRITERION);
						action=(String)ruleAttributes.get(ACTION);
	
						ret.add(new Rule(tag, attribute, attributeCriterion, value, valueCriterion, action));
					}
				}
			}
			cache=ret;
		} else {
			ret=cache;
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "changeRuleFormat", ret);
		}
		return ret;
	}
	
	/**
     * Filter, i.e. remove or modify, an element from the input message.
     * @param validRules valid rules for this element.
     * @param uri Namespace URI
     * @param localName local name
     * @param qName qualified name
     * @param attrs attributes of the element.
     * @exception SAXException if SAXException occurs in Base filter.
     */
	private final void filterElement(
		List validRules, 
		String uri, 
		String localName, 
		String qName, 
		Attributes attrs
	) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "filterElement",
				new Object[]{validRules, uri, localName, qName, attrs}
			);
		}

		// A null or empty attribute set leaves nattrs null. The attribute loops below never run in
		// that case, so nattrs is never dereferenced.
		int attrLength=attrs==null?0:attrs.getLength();
        ACFAttributes nattrs;
        if(attrLength==0)
        	nattrs=null;
        else
        	nattrs=new ACFAttributes(attrs, encoding,
    			c14n,
    			c14n_dataSchema,
    			c14n_url,
    			c14n_entityReference,
    			c14n_whitespace
        	);
        
		StringBuilder buf=null;
		boolean tagFiltered=false;
		boolean attrFiltered=false;
		String attrName, attrValue;

		Rule rule;

		int il=validRules.size();
		// Rules are applied in list order. The first remove-tag match ends the scan, so later
		// rules, including attribute removals, are ignored for that element.
		l1: for(int i=0; i<il; i++){
			rule=(Rule)validRules.get(i);
			int action=rule.getAction();
			if(action==Rule.INT_ACTION_REMOVE_TAG){
				// An empty attribute on a remove-tag rule means the tag name alone decides the
				// match. Tag matching ignores case.
				if(rule.getAttribute().equals("")){
					if(localName.equalsIgnoreCase(rule.getTag())){
						filterTag(localName, attrs);
						tagFiltered=true;
						break;
					}
				}else if(rule.getTag().equals("")){
					for(int j=0; j<attrLength; j++){
						attrName = nattrs.getLocalName(j);
						attrValue = nattrs.getC14nedValue(j);
						if(checkAttribute(rule, attrName, attrValue)){
							filterTag(localName, nattrs);
							tagFiltered=true;
							break l1;
						}
					}
					
				}else{
					if(localName.equalsIgnoreCase(rule.getTag())){
						for(int j=0; j<attrLength; j++){
							attrName=nattrs.getLocalName(j);
							attrValue=nattrs.getC14nedValue(j);
							if(checkAttribute(rule, attrName, attrValue)){
								filterTag(localName, nattrs);
								tagFiltered=true;
								break l1;
							}
						}
					}
				}
			} else if(action==Rule.INT_ACTION_REMOVE_ATTRIBUTE_VALUE){
				// A remove-attribute-value rule with no attribute name is ignored.
				if(!rule.getAttribute().equals("")){
					if(rule.getTag().equals("")){
						for(int j=0; j<attrLength; j++){
							attrName = nattrs.getLocalName(j);
							attrValue = nattrs.getC14nedValue(j);
							if(checkAttribute(rule, attrName, attrValue)){
								// The comment buffer is created once per element, so every
								// attribute removed by later rules is appended to the same
								// comment.
								if(!attrFiltered){
									attrFiltered=true;
									// mode 1: leave a comment describing the removal
									if(mode==1){
										buf=new StringBuilder("<!--ACF filter removed attribute:");
									}
								}
								filterAttribute(localName, nattrs, j, attrName, attrValue, buf);
							}
						}
					} else if(localName.equalsIgnoreCase(rule.getTag())){
								for(int j=0; j<attrLength; j++){
									attrName = nattrs.getLocalName(j);
									attrValue = nattrs.getC14nedValue(j);
									if(checkAttribute(rule, attrName, attrValue)){
										if(!attrFiltered){
											attrFiltered=true;
											if(mode==1){
												buf=new StringBuilder("<!--ACF filter removed attribute:");
											}
										}
										filterAttribute(localName, nattrs, j, attrName, attrValue, buf);
									}
								}
					}
				}
			}
		}

		// A removed element is never forwarded. Otherwise the wrapper is forwarded with cleared
		// values, followed in mode 1 by a comment listing what was removed.
		if(!tagFiltered){
			next.startElement(uri, localName, qName, nattrs);
			if(attrFiltered && mode==1){
				buf.append("-->");
				String msg=new String(buf);
				next.characters(msg.toCharArray(), 0, msg.length());
			}
		}
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "filterElement");
		}
	}

	/**
	 * Check if the attribute and its value matches with the rule.
	 * @param rule Rule object
	 * @param attrName attribute's name
	 * @param attrValue attribute's value
	 * @return true if the attribute and its value matches with the rule;
	 * 		   false, otherwise.
	 */
	private final static boolean checkAttribute( 
		Rule rule, 
		String attrName, 
		String attrValue 
	) {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "checkAttribute",
				new Object[]{rule, attrName, attrValue }
			);
		}

		// Both sides are upper-cased because Rule stores its tag, attribute and value upper-cased.
		// Surrounding whitespace in the value is ignored.
		boolean ret=compare(
				rule.getAttributeCriterion(),
				rule.getAttribute(),
				attrName.toUpperCase())
			&&
			compare(
				rule.getValueCriterion(),
				rule.getValue(),
				attrValue.trim().toUpperCase()
			)
		;

		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "checkAttribute", new Boolean(ret));
		}

		return ret;
	}

	/**
	 * Compare ruleValue with value according to the criterion.
	 * @param criterion criterion
	 * @param ruleValue value from the rule
	 * @param value value found from the input message.
	 * @return true if matches; false, otherwise.
	 */

	private final static boolean compare(int criterion, String ruleValue, String value){
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "compare", new Object[]{new Integer(criterion), ruleValue, value });
		}

		boolean ret=false;
		// An empty rule value matches anything, so a rule with no value matches every value of the
		// named attribute.
		if("".equals(ruleValue)){
			ret=true;
		}else{
			switch(criterion){
				case Rule.INT_CRITERION_STARTS_WITH:
					ret=value.startsWith(ruleValue);
					break;
				case Rule.INT_CRITERION_CONTAINS:
					ret=value.indexOf(ruleValue)!=-1;
					break;
				// Unknown or missing criteria, including 0 from Rule.checkCriterion, fall back to
				// a case-insensitive equality check.
				default:
					ret=value.equalsIgnoreCase(ruleValue);
			}
		}

		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "compare", new Boolean(ret));
		}

		return ret;
	}


	/**
	 * This method checks tag element.
	 * @param localName local name
	 * @param attrs attributes
	 * @exception SAXException if SAXException occurs in Base filter.
	 */
	private final void filterTag (String localName, Attributes attrs)
	throws SAXException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "filterTag", new Object[]{localName, attrs});
		}
		
		removedContent=StreamingSerializer.formatStartTag(localName, attrs);
		
		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLS, "removeTag", MessageFormat.format(
				bundle.getString("removing.start.tag"), new String[]{removedContent}
			));

        // Mode 0 aborts the whole parse on the first match. Mode 1 emits a marker comment. In any
        // mode that returns, the element is counted as removed.
        if(mode==0){
        	// ActiveContent is detected!
        	throw new SAXException(new ACDetectedExceptionImpl(removedContent));
        }else if(mode==1){
			StringBuilder tmpBuf=new StringBuilder("<!--ACF filter removed element: \"");
			tmpBuf.append(localName);
			tmpBuf.append("\"-->");
			String msg=new String(tmpBuf);
			next.characters(msg.toCharArray(), 0, msg.length());
        }

		// Counting here makes the element's own end tag decrement back to zero.
		countRemoveTag++;
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "filterTag");
		}
	}
	
	
    /**
     * Filter attribute, i.e. remove attribute from elements.
     * @param localName localname of element the attribute belongs.
     * @param attrs current attributes attrName and attrValue belong.
     * @param index index of the attribute.
     * @param attrName name of attribute.
     * @param attrValue attribute value.
     * @param buf StringBuilder to manage attribute detailed information
     */
    private final void filterAttribute (
    	String localName, 
    	ACFAttributes attrs,
		int index,
		String attrName,
		String attrValue,
		StringBuilder buf
	) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "filterAttribute",
				new Object[]{localName, attrs, new Integer(index), attrName, attrValue, buf}
			);
		}
		
		// Serialized before the value is cleared, so the report still shows the original value.
		removedContent=StreamingSerializer.formatStartTag(localName, attrs);
		
        if(mode==0){
        	// ActiveContent is detected!
			throw new SAXException(new ACDetectedExceptionImpl(removedContent));
        }else if(mode==1){
        	// In mode 1 buf is never null here because filterElement creates it before the first
        	// call in that mode.
        	buf.append(" \"");
        	buf.append(attrName);
        	buf.append("=");
        	// reserialize
        	buf.append(InsTokenizer.escape(attrValue));
			buf.append("\"");
        }
        // The value is blanked rather than the attribute being deleted, so indexes stay stable for
        // the remaining loop.
        attrs.setValue(index,"");

        if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "filterAttribute");
		}
	}

	/** Get removed content.
	 * @return Returns the removedContent.
	 */
	public final String getRemovedContent() {
		return removedContent;
	}

	/**
	 * Wraps the SAX attributes so values can be blanked without changing the original.
	 * Canonicalized values are computed lazily and cached per index.
	 */
	private static class ACFAttributes implements Attributes{

		private final Attributes attrs;
		private final String encoding;

		private final boolean c14n;
		private final boolean c14n_dataSchema;
		private final boolean c14n_url;
		private final boolean c14n_entityReference;
		private final boolean c14n_whitespace;

		private final boolean[] c14ned;
		private final String[] c14nedValue;
		private final String[] modifiedValue;
		
		private ACFAttributes(
			Attributes attrs, 
			String encoding, 
			boolean c14n,
			boolean c14n_dataSchema,
			boolean c14n_url,
			boolean c14n_entityReference,
			boolean c14n_whitespace
		) {
			this.attrs=attrs;
			this.encoding=encoding;
			this.c14n=c14n;
			this.c14n_dataSchema=c14n_dataSchema;
			this.c14n_url=c14n_url;
			this.c14n_entityReference=c14n_entityReference;
			this.c14n_whitespace=c14n_whitespace;
			
			this.c14ned=new boolean[attrs.getLength()];
			this.c14nedValue=new String[attrs.getLength()];
			this.modifiedValue=new String[attrs.getLength()];
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getIndex(java.lang.String)
		 */
		public final int getIndex(String qName) {
			return attrs.getIndex(qName);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getIndex(java.lang.String, java.lang.String)
		 */
		public final int getIndex(String uri, String localName) {
			return attrs.getIndex(uri, localName);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getLength()
		 */
		public final int getLength() {
			return attrs.getLength();
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getLocalName(int)
		 */
		public final String getLocalName(int index) {
			return attrs.getLocalName(index);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getQName(int)
		 */
		public final String getQName(int index) {
			return attrs.getQName(index);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getType(int)
		 */
		public final String getType(int index) {
			return attrs.getType(index);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getType(java.lang.String)
		 */
		public final String getType(String qName) {
			return attrs.getType(qName);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getType(java.lang.String, java.lang.String)
		 */
		public final String getType(String uri, String localName) {
			return attrs.getType(uri, localName);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getURI(int)
		 */
		public final String getURI(int index) {
			return attrs.getURI(index);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getValue(int)
		 */
		public final String getValue(int index) {
			// A null entry means not yet read. Because of this, an attribute whose underlying
			// value is null is re-read on every call.
			String value=modifiedValue[index];
			if(value==null){
				value=modifiedValue[index]=attrs.getValue(index);
			}
			return value;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getValue(java.lang.String)
		 */
		public final String getValue(String qName) {
			int index=getIndex(qName);
			if(index<0){
				return null;
			}
			return getValue(index);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.Attributes#getValue(java.lang.String, java.lang.String)
		 */
		public final String getValue(String uri, String localName) {
			int index=getIndex(uri, localName);
			if(index<0){
				return null;
			}
			return getValue(index);
		}

		private final void setValue(int index, String value){
			modifiedValue[index]=value;
		}
		
		private final String getC14nedValue(int index) throws SAXException {
			// Canonicalization runs on the current value, so a value already blanked canonicalizes
			// the empty string.
			if(c14n){
				if(!c14ned[index]){
					try {
						c14nedValue[index]=Decoder.canonicalization(
							getValue(index),
							encoding,
							c14n_dataSchema,
							c14n_entityReference,
							c14n_url,
							c14n_whitespace
						);
					} catch (UnsupportedEncodingException e) {
						if(logger.isLoggable(Level.FINER)){
							logger.logp(Level.SEVERE, CLS, "getC14nedValue", e.getMessage(), e);
						}
						throw new SAXException(e);
					}
					// Marked done only after success, so a failure is retried on the next call.
					c14ned[index]=true;
				}
				return c14nedValue[index];
			}else{
				return getValue(index);
			}
		}

	}
	
}
