package com.ibm.trl.acf.api.html;

import com.ibm.trl.acf.api.ActiveContentException;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** This class implements the simple fields and functions of xpath based filtering. It
    handles the fundamental tasks of keeping track of the
    elements and attributes matched by the targets of its filter rule and passes
    the applicable rules on to subclasses.<P>
    
    The Filter implements the AbstractFilter interface, which forms an interface to
    allow Filters to be chained to do their work. A client does not need to be specially
    written to interface with any specific Filter, nor chains of Filters.<P>

    Three modes of filter operation are supported. Specified in the MODE_ABORT,
    MODE_REWRITE, and MODE_SILENT constants respectively.
    MODE_ABORT is used when the filter is not processing, MODE_REWRITE when the
    filter rule asks for verbose output, and MODE_SILENT otherwise.<P>

    The base implementation passes every event unchanged to the next Filter in the
    Filter Chain. A Filter that needs to act on matching elements should override
    the Filter.startElement2(String,String,String,Attributes,List) method.<P>
 */


public abstract class Filter implements AbstractFilter {


    static Class filterClass;

    /**
     * filterClass has no initializer, so it is still null when this runs during class
     * initialization and loadClass is always called. The canonical name becomes both the logger
     * name and the source class in entering and exiting records.
     */
    private static final String CLS =
      (( Filter.filterClass == null )?
      ( Filter.filterClass = Filter.loadClass( "com.ibm.trl.acf.api.html.Filter")):
        Filter.filterClass).getCanonicalName();

    /**
     * The resource bundle is looked up when the class initializes; if it cannot be found,
     * getLogger throws and Filter fails to initialize.
     */
    private static final Logger logger = Logger.getLogger( CLS, "com.ibm.trl.acf.impl.resources.acf" );

    public static final String EMPTY = "";
    public static final int    MODE_ABORT = 0;
    public static final int    MODE_REWRITE = 1;
    public static final int    MODE_SILENT = 2;

    protected AbstractFilter          next;
    protected FilterRule filterRule;
    protected List            targets;
    protected int                      mode;
    protected String                   encoding;

    /** Constructs a filter with the specified next filter,
     *  and filter rule, in filtering mode henceby specified.
     *  @param afilter - the next Filter in the Filter Chain
     *         delegated to by this Filter.
     *  @param afilterRule - contains the rules that are matched
     *         by this filter.
     *  @param filter - true indicates a filter in filter mode
     *         while false indicates a filter in abort mode.
     *  @param aencoding - the encoding of the content
     *  @exception ActiveContentException
     */
    public Filter( AbstractFilter    afilter,
                   FilterRule        afilterRule,
                   Boolean           filter,
                   String            aencoding ) throws ActiveContentException
    {
        // The FINER checks avoid building argument arrays and copying character data when tracing
        // is off.
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "Filter",
              new Object[] { afilter, afilterRule, filter, aencoding });
        }
        // Every forwarding method dereferences next without a check, so a missing next filter is
        // rejected here before any field is set.
        if( afilter == null )
            throw new NullPointerException( "AbstractFilter" );

        next = afilter;
        filterRule = afilterRule;
        // A null filter rule fails here with a NullPointerException. Every entry of the target
        // list must be a Target or the cast below throws ClassCastException.
        targets = afilterRule.getTarget();
        encoding = aencoding;
        // Automata are built once here, before startDocument resets them for each document.
        for( int i = 0; i < targets.size(); i++ ) {
            Target t = (Target)targets.get( i );
            t.makeAutomata();
	}
	// The Boolean is unboxed, so a null value throws NullPointerException. False always gives
	// MODE_ABORT whatever the rule says. True gives MODE_REWRITE or MODE_SILENT depending on
	// isVerboseOutput. This class never reads mode itself; it is set for subclasses.
	if( !filter )
            mode = MODE_ABORT;
        else {
            if( afilterRule.isVerboseOutput() ) {
                // rewrite the tags
                mode = MODE_REWRITE;
	    } else {
                // nix the tags
                mode = MODE_SILENT;
	    }
	}
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "Filter" );
        }
    }


    /** Callback to indicate beginning of the processing for the document.
     *  Resets the targets and then calls startDocument2().
     */
    public final void startDocument() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startDocument" );
        }
        // Target automata are reset before startDocument2 runs, so a reused filter starts each
        // document from the initial state. Subclasses override startDocument2, not this final
        // method.
        for( int i = 0; i < targets.size(); i++ ) {
	    Target t = (Target) targets.get( i );
	    t.startDocument();
	}
        startDocument2();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startDocument" );
        }
    }

    /** callback indicating the beginning of a document has occurred.
     *  This is subclassed by extensions of a Filter that will need to
     *  clean its state or perform similar actions at a document
     *  boundary.
     */

    public void startDocument2() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startDocument2" );
        }
        // An override that neither calls super nor forwards to next stops the document start from
        // reaching the rest of the chain.
        next.startDocument();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startDocument2" );
        }
    }


     /** Callback to indicate end of the processing for the document.
     *  Notifies the targets and then calls endDocument2().
     */

    public final void endDocument() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endDocument" );
        }
        // Targets are notified before endDocument2 forwards the event, so any results they store
        // are produced before the next filter sees the document end.
        for( int i = 0; i < targets.size(); i++ ) {
	    Target t = (Target) targets.get( i );
	    t.endDocument();
	}
        endDocument2();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endDocument" );
        }
    }

   /** callback indicating the end document has occurred.
     *  This is subclassed by extensions of a Filter that will need to
     *  clean its state or perform similar actions at a document
     *  boundary.
     */

    public void endDocument2() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endDocument2" );
        }
        next.endDocument();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endDocument2" );
        }
    }


    /**
      Callback to indicate that a startElement event of the SAX parser has occurred.
    */
    public final void startElement(
      String         namespaceURI,
      String        localName,
      String         qName,
      Attributes     attrs ) throws SAXException
    {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startElement",
              new Object[] { namespaceURI, localName, qName, attrs });
        }
        // The targets advance on this element before startElement2 runs, so the rule list reflects
        // the element itself. This method is final so an override cannot skip that step.
        List applicableRules = getValidRules( localName, attrs );
        startElement2( namespaceURI, localName, qName, attrs, applicableRules );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startElement" );
        }
    }

    /** Subclassable by extensions of a Filter to handle and do its job with
        documents that match the create criteria passed to this filter.
         @param namespaceURI - the namespace of the current element
         @param localName - the element local name
         @param qName - the element qualified name
         @param attrs - the list of attributes of the current element
         @param applicableRules - the list of rules that the current element matches
         @exception SAXException - if thrown may terminate the processing of the current XML source
    */

    public void startElement2(
      String         namespaceURI,
      String        localName,
      String         qName,
      Attributes     attrs,
      List           applicableRules ) throws SAXException
    {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startElement2",
              new Object[] { namespaceURI, localName, qName, attrs, applicableRules });
        }
        // An override that skips this call drops the element from the rest of the chain.
        next.startElement( namespaceURI, localName, qName, attrs );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startElement2" );
        }
    }

    /**
     * Returns the rules for the element just started. With no targets it is a new empty list. With
     * one target it is whatever getRulesIfInScope returns, which may be null and may be the
     * target's own list. With several it is a new list, never null. So startElement2 must accept
     * null and should not modify the list.
     */
    private final List getValidRules( String localName, Attributes attrs ) {
        List list;
        if (targets.isEmpty()) {
            list = new LinkedList();
        } else if (targets.size() == 1) {
            Target t = (Target) targets.get(0);
            // Every target must consume each start tag exactly once, even when the rules go
            // unused, so its automaton stays in step with the document.
            t.startElement(localName, attrs);
            list = t.getRulesIfInScope();
        } else {
            list = new LinkedList();
            // Rules are concatenated in target order and duplicates are kept. If the first target
            // yields [r1, r2], the second yields null and the third yields [r3], the result is
            // [r1, r2, r3].
            for (int i = 0; i < targets.size(); i++) {
                Target t = (Target) targets.get(i);
                t.startElement(localName, attrs);
                List rules = t.getRulesIfInScope();
                if (rules != null) {
                    list = combineRules(list, rules);
                }
            }
        }
        return list;
    }

    /**
     * Appends addrules to oldrules in place and returns that same oldrules object; nothing is
     * copied or deduplicated.
     */
    private final static List combineRules( List oldrules, List addrules ) {
        for( int i = 0; i < addrules.size(); i++ ) {
            oldrules.add( addrules.get(i));
	}
	return oldrules;
    }

    /**
    Callback to indicate that an endElement event of the SAX parser has occurred.
    */
    public final void endElement(
      String         namespaceURI,
      String        localName,
      String         qName )
    throws SAXException
    {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endElement",
              new Object[] { namespaceURI, localName, qName });
        }
        // Targets see the end tag before endElement2 forwards it. Because endElement is final,
        // each target gets exactly one endElement for each startElement.
        checkScope( localName );
        endElement2( namespaceURI, localName, qName );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endElement" );
        }
    }

    /** Subclassable by extensions of a Filter to process
     *  items that are currently in scope for a matched
     *  filter rule. Usually, this is not method that
     *  normally needs overriding. In fact, if overridden
     *  incorrectly, your may find your filters not functioning
     *  because matches are lost because your method is called
     *  before the method that will fire the events notifying
     *  the other delegate Filters.
     */
    public void endElement2(
      String         namespaceURI,
      String        localName,
      String         qName )
    throws SAXException
    {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endElement2",
              new Object[] { namespaceURI, localName, qName });
        }
        next.endElement( namespaceURI, localName, qName );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endElement2" );
        }
    }

    /**
     * Every target is told of the end tag whether or not it matched, keeping its start and end
     * tags paired.
     */
    private final void checkScope( String localName ) {
        for( int i = 0; i < targets.size(); i++ ) {
            Target t = (Target) targets.get( i );
            t.endElement( localName );
	}
    }


    /**
      Callback to indicate that a document locator event of the SAX parser has occurred.
    */
    public void setDocumentLocator( Locator locator ) {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "setDocumentLocator", new Object[] { locator } );
        }
        // Only document and element boundaries drive the targets; this and the following callbacks
        // pass straight through to next.
        next.setDocumentLocator( locator );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "setDocumentLocator" );
        }
    }

    /**
     Callback to indicate that a startPrefixMapping event has occurred.
     @param prefix - the namespace prefix
     @param namespaceURI - the namespace URI given by the prefix
    */

    public void startPrefixMapping( String prefix,
                                    String namespaceURI ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startPrefixMapping", new Object[] { prefix, namespaceURI });
        }
        next.startPrefixMapping( prefix, namespaceURI );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startPrefixMapping" );
        }
    }

    /**
     Callback to indicate that a endPrefixMapping event has occurred.
     @param prefix - the namespace prefix
    */
    public void endPrefixMapping( String  prefix ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endPrefixMapping", new Object[] { prefix });
        }
        next.endPrefixMapping( prefix );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endPrefixMapping" );
        }
    }

    /**
     Callback to indicate that a character data event of the SAX parser has occurred.
    */
    public void characters( char[] ch, int start, int length ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "characters", new Object[] { new String( ch, start, length )});
        }
        next.characters( ch, start, length );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "characters" );
        }
    }

    /**
     Callback to indicate that an ignorable whitespace event of the SAX parser has occurred.
    */
    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "ignorableWhitespace",
              new Object[] { new String( ch, start, length )});
        }
        next.ignorableWhitespace( ch, start, length );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "ignorableWhitespace" );
        }
    }

    /**
      Callback to indicate that a processing instruction event of the SAX parser has occurred.
      @param target - the XML processing target such as XSL stylesheet indicator
      @param data - the data associated with the processing instruction
    */

    public void processingInstruction( String target, String data ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "processingInstruction", new Object[] { target, data });
        }
        next.processingInstruction( target, data );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "processingInstruction" );
        }
    }

    /**
      Callback to indicate that a skippedEntity event of the SAX parser has occurred.
    */
    public void skippedEntity( String  name ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "skippedEntity", new Object[] { name });
        }
        next.skippedEntity( name );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "skippedEntity" );
        }
    }

    /**
     * Report the start of DTD declarations, if any.
     * @param  name     The document type name
     * @param publicId  The declared public identifier for
     *                  the external DTD subset, or null if none
     * @param systemId  The declared system identifier for
     *                  the external DTD subset, or null if none
     * @exception SAXException - if the filter chains that handle
     *            the base parsing throw this parsing exception
     */
    public void startDTD( String name, String publicId, String systemId ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startDTD", new Object[] { name, publicId, systemId });
        }
        next.startDTD( name, publicId, systemId );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startDTD" );
        }
    }

    /**
     * Report the end of DTD declarations.
     * @exception SAXException - if the filter chains that handle
     *            the base parsing throw this parsing exception
     */
    public void endDTD() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endDTD" );
        }
        next.endDTD();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endDTD" );
        }
    }

    /**
     * Report the beginning of some internal and external entities.
     * @param name - the name of the entity
     * @exception SAXException - if the filter chains that handle
     *            the base parsing throw this parsing exception
     */
    public void startEntity( String name ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startEntity", new Object[] { name });
        }
        next.startEntity( name );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startEntity" );
        }
    }

    /**
     * Report the end of some internal and external entities.
     * @param name - the name of the entity
     * @exception SAXException - if the filter chains that handle
     *            the base parsing throw this parsing exception
     */
    public void endEntity( String name ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endEntity", new Object[] { name });
        }
        next.endEntity( name );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endEntity" );
        }
    }

    /**
     * Report the start of a CDATA section.
     * @exception SAXException - if the filter chains that handle
     *            the base parsing throw this parsing exception
     */
    public void startCDATA() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "startCDATA" );
        }
        next.startCDATA();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "startCDATA" );
        }
    }

    /**
     * Report the end of a CDATA section.
     * @exception SAXException - if the filter chains that handle
     *            the base parsing throw this parsing exception
     */
    public void endCDATA() throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "endCDATA" );
        }
        next.endCDATA();
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "endCDATA" );
        }
    }

    /** Callback to handle a comment element.
     *  @param ch - the data of the comment
     *  @param start - the starting position in the array
     *  @param length - the number of characters in the array.
     */
    public void comment( char[] ch, int start, int length ) throws SAXException {
        if( logger.isLoggable( Level.FINER )) {
            logger.entering( CLS, "comment", new Object[] { new String( ch, start, length )});
        }
        next.comment( ch, start, length );
        if( logger.isLoggable( Level.FINER )) {
            logger.exiting( CLS, "comment" );
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so the call can be used inside a
     * static field initializer.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
