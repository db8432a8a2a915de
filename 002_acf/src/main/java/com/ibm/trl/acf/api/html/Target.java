package com.ibm.trl.acf.api.html;

import java.util.List;

import org.xml.sax.Attributes;

/**
The Target as specified by an xpath expression form the target of a
filter. They must be provided with an xpath expression to be
used by the Filter of this object. All matching
results will be returned.
*/
public interface Target {

    /**
     * Filter drives implementations in a fixed order: makeAutomata once when the filter is built,
     * startDocument before each document, startElement on every start tag followed at once by
     * getRulesIfInScope, endElement on every end tag, and endDocument at the end. A null from
     * getRulesIfInScope is allowed, and a single target's returned list can reach startElement2
     * without being copied.
     */
    public static final String DEFAULT = "default";

    /**
      Generates the Automata that will be used to detect when a match has occurred.
      @exception XPathParserException
    */

    public void makeAutomata() throws XPathParserException;

    /**
       Gets the rules that if any of them are matched, have
       the current Target is currently in scope:
       @return the rules that are in scope, else
       return null if no rules are in scope.
    */

    public List getRulesIfInScope();

   /** Initialize the rules for the start of a new document.
    *  Reset the state of any automata to be in the initial state.
    */

    public void startDocument();

   /** Generate any results stored prior to advancing to next document.
    */

    public void endDocument();

   /**
    * Discover whether any rule matched as a result of the consumption of the start element.
    */

    public void startElement( String name, Attributes attr );

   /**
    * Discover whether any rule matched as a result of the consumption of the end element.
    */

    public void endElement( String name );

    /**
      Get the xpath scope required by the Automaton, so that the Filter can
      accumulate all the processing events required whether from a tree in 
      memory or by processing it directly for the automata.
      By event it is meant a start-element, end-element, character, processing instruction, etc.,
      event.
    */

    public String getScope();

    /**
       Gets the list of Rule objects associated with this Target.
       @return the List object which enumerates all of the target
       element objects that must be processed for this Target.
    */

    public List getRules();

}
