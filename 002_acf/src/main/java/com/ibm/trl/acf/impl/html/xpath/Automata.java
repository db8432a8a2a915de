package com.ibm.trl.acf.impl.html.xpath;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

/**
 * <p>Automata which analyzes an event of XML parsing
 * and move to a next node.</p>
 *
 */
public class Automata
{
	//-------------------------------------------------------------
	// local variables
	//-------------------------------------------------------------
	private SimpleList tokens;
	/**
	 * Identifiers of the currently open elements, with BEGINNODE_IDENT at the bottom after
	 * startDocument. Tokens compare their last match against the top entry by reference, so the
	 * same String instances must be pushed to both lists.
	 */
	private SimpleList elementStack;

	//-------------------------------------------------------------
	// Logger
	//-------------------------------------------------------------
	private static final String CLS = Automata.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");	

	//-------------------------------------------------------------
	// IDENTIFIERS & ETC.
	//-------------------------------------------------------------

	/** identifier for a begin node */
	private static String BEGINNODE_IDENT = "#begin";

	/**
	 * <p>Constructor of Automaton.
	 */
	public Automata(Node rootNode)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "Automata", new Object[] { rootNode });

		// The automaton starts with one token on the root node; further tokens appear only by
		// forking in startElement.
		tokens = new SimpleList();
		elementStack = new SimpleList();

		//------------------------------------------
		// add the first token
		//------------------------------------------		
		tokens.add(new Token(rootNode));
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "Automata");
	}

	//---------------------------------------------------------------
	// methods for Debug
	//---------------------------------------------------------------
	
	public void printTokenStates()
	{
		System.out.println("------------------------------------------------------------");
		System.out.println("Tokens : " + tokens.size);
		
		SimpleEntry e;
		for (e = tokens.first; e != null; e = e.next)
		{
			Token token = (Token)e.item;
			System.out.print(token.toString() +  ": " + token.currentNodesIdx + " : [");
			for (SimpleEntry e2 = token.matched.first; e2 != null; e2 = e2.next)
			{
				String matchedIdent = (String)e2.item;
				System.out.print(matchedIdent);
				System.out.print(", ");
			}
		}
		System.out.println();
	}
	
	//---------------------------------------------------------------
	// methods for handling SAX events
	//---------------------------------------------------------------
	/**
	 * <p>startDocument for Character Encoding.</p>
	 */
	public void startDocument()
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "startDocument");
			
		Token token;
		for (SimpleEntry e = tokens.first; e != null; e = e.next)
		{
			token = (Token)e.item;
			// Every token records the begin marker as its first match. This lets the first child
			// step compare equal to the stack's bottom entry.
			token.matched.add(BEGINNODE_IDENT);
		}
		
		elementStack.add(BEGINNODE_IDENT);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "startDocument");
	}

	/**
	 * <p>endDocument for Character Encoding.</p>
	 */
	public void endDocument() 
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "endDocument");
			
		// Pops the begin marker. Tokens whose last match is that marker step back one node.
		String removed = (String)elementStack.remove();

		Token token;
		for (SimpleEntry e = tokens.first; e != null; e = e.next)
		{
			token = (Token)e.item;
			SimpleEntry last = token.matched.last;
			if (last != null && last.item == removed)
			{
				token.currentNodesIdx = token.currentNodesIdx.getPreviousNode();
				token.matched.remove();
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "endDocument");
	}
	
	
	/**
	 * <p>startElement for a Child Node.</p>
	 */
	public int startElement(String ident, Attributes attrs)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "startElement", new Object[] { ident, attrs });
			
		Token token;
		Node current;
		HashMap nextNodes;
		boolean tokenDupuricated;
		int ret = 0;

		//----------------------------------------------
		// process all tokens 
		//
		// tokens can be added/deleted inside the loop.
		//----------------------------------------------
		for (SimpleEntry e = tokens.first; e != null; )
		{			
			token = (Token)e.item;
			nextNodes = token.currentNodesIdx.getNextNodes();

			//-----------------------------------------------
			// does the next of the token have "ident"?
			//-----------------------------------------------
			current = (Node)nextNodes.get(ident);
			// Lookup is by exact element identifier. End nodes are keyed by null, so a non-null
			// ident never selects one.
			if (current == null)
			{
				//------------------------------------------
				// this token can be passed by
				// --> move to the next entry
				//------------------------------------------
				e = e.next;
				continue;
			}
			
			//-----------------------------------------------
			// we have to duplicate this token
			// if this token can move to two or more paths.
			//-----------------------------------------------
			if (nextNodes.size() > 1)
			{
				//--------------------------------------------
				// duplicate this token 
				// --> fork between tokens
				//--------------------------------------------
				tokenDupuricated = true;
				// With more than one outgoing edge the token forks. The copy advances while the
				// original stays on its node, so the other branches can still match later
				// elements.
				token = token.duplicate();
			}
			else
				tokenDupuricated = false;

			//-----------------------------------------------
			// if next one is ChildToken
			//-----------------------------------------------
			if (current instanceof ChildNode)
			{
				// A child step matches only when the token's last match is the element on top of
				// the stack. That means the previous step matched this element's direct parent.
				SimpleEntry e2 = token.matched.last;
				SimpleEntry e3 = elementStack.last;

				//---------------------------------------------------
				// if the parent have "ident" and 
				// the attribute is matched,
				// then we change the state of the token.
				//---------------------------------------------------
				if ((e2 != null) && (e3 != null) && 
					(e2.item == e3.item) &&
					(attributeEquals(current, attrs))) 
				{
					// When several tokens advance on one element, the last one processed decides
					// the returned state.
					ret = current.getStateOfScope();
					token.currentNodesIdx = current;
					// This match is popped again in endElement when this element closes.
					token.matched.add(ident); // push
				}
				
				//---------------------------------------------------
				// if the token was the origin of fork
				//---------------------------------------------------
				if (tokenDupuricated)
				{
					//---------------------------------------
					// add the token to list.
					//---------------------------------------
					tokens.add(token);
				}
			}
			//-----------------------------------------------
			// if next one is DesendantToken			
			//-----------------------------------------------
			else if (current instanceof DesendantNode)
			{
				//--------------------------------------------------
				// if an attribute is matched?
				//--------------------------------------------------
				if (attributeEquals(current, attrs))
				{
					// The token moves onto the descendant node without recording a match, so it
					// stays there for deeper elements. The copy added below records ident, so this
					// element's end tag rolls that copy back.
					ret = current.getStateOfScope();
					token.currentNodesIdx = current;

					//---------------------------------------
					// if the token was the origin of fork
					// --> add the token to list.
					//---------------------------------------
					if (tokenDupuricated)
					{
						tokens.add(token);
					}

					//---------------------------------------
					// duplicate this token 
					// --> fork between tokens
					//---------------------------------------
					token = token.duplicate();
					token.matched.add(ident); // push
					tokens.add(token);
				}
				else
				{
					//---------------------------------------
					// if the token was the origin of fork
					// --> add the token to list.
					//---------------------------------------
					if (tokenDupuricated)
					{
						tokens.add(token);
					}
				}				
			}

			//-----------------------------------------------
			// move to the next entry
			//-----------------------------------------------
			e = e.next;
		}

		//---------------------------------------------------
		// push the element to stack as the name
		//---------------------------------------------------
		elementStack.add(ident);
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "startElement", new Integer(ret));

		// 0 when no token advanced on this element.
		return ret;
	}

	/**
	 * <p>endElement for a Child Node.</p>
	 */
	public int endElement(String ident)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "endElement", new Object[] { ident });
			
		int ret = 0;
		
		//---------------------------------------------------
		// pop the element from stack
		//---------------------------------------------------
		String removed = (String)elementStack.remove();

		Token token;
		Node current;		
		for (SimpleEntry e = tokens.first; e != null; )
		{			
			token = (Token)e.item;
			current = token.currentNodesIdx;

			//---------------------------------------
			// skip this token unless its last match
			// is the popped element
			//---------------------------------------
			SimpleEntry last = token.matched.last;
			// A token with no recorded matches is also rolled back. The item comparison is by
			// reference against the popped entry.
			if ((last == null) || (last.item == removed))
			{
				if (current instanceof ChildNode ||
					/** is a root node? */
					current instanceof BeginNode)
				{
					// For a child step the returned state is that of the node being left.
					ret = current.getStateOfScope();
					token.currentNodesIdx = current.getPreviousNode();
					token.matched.remove();

					//---------------------------------------
					// if this token came from a fork.
					//---------------------------------------
					if ((token.prevToken != null) &&
						(tokens.contains(token.prevToken)))
					{
						//---------------------------------------
						// delete from the list
						//---------------------------------------
						tokens.current = e; // get the current entry
						// A copy is removed only while the token it was forked from is still in
						// the list, so the fork's origin stays to continue matching.
						tokens.remove();
					}
				}				
				else if (current instanceof DesendantNode)
				{
					//---------------------------------------
					// move state node to parent node
					//---------------------------------------
					token.currentNodesIdx = current.getPreviousNode();
					// Unlike the child case, the returned state is that of the parent the token
					// returns to.
					ret = token.currentNodesIdx.getStateOfScope();
					token.matched.remove();

					//---------------------------------------
					// if this token came from a fork.
					//---------------------------------------
					if ((token.prevToken != null) &&
						(tokens.contains(token.prevToken)))
					{
						//---------------------------------------
						// delete from the list
						//---------------------------------------
						tokens.current = e; // get the current entry
						tokens.remove();
					}
				}
				else
					throw new RuntimeException("shouldn't happen.");				
			}

			//-----------------------------------------------
			// move to the next entry
			//-----------------------------------------------
			e = e.next;
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "endElement", new Integer(ret));
		
	    return ret;
	}

	/**
	 * <p>detects if the next node has the attribute value condition.</p>
	 * 
	 * @param node	
	 * @param attrs 
	 */	
	public boolean attributeEquals(Node node, Attributes attrs)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "attributeEquals", new Object[] { node, attrs });

		boolean ret = false;

		//-----------------------------------------------
		// get the condition
		//-----------------------------------------------
		Condition condition = node.getCondition();
		// A step without a condition matches any element, including one with no attributes.
		if (condition == null)
		{
			ret = true;
		}
		//-----------------------------------------------
		// if there is no attribute 
		// in the html child element, nothing matches.
		//-----------------------------------------------
		else if (attrs.getLength() != 0)
		{
			//-----------------------------------------------
			// get the name of attribute and its value
			// to detect the condition.
			//-----------------------------------------------
			String attrName = condition.getAttrName();
			String attrValue = condition.getAttrValue();

			//-----------------------------------------------
			// search the attribute name and its value in HTML
			//-----------------------------------------------
			int i;
			// Both name and value compare case-insensitively. The first attribute with a matching
			// name and value is enough.
			for (i = 0; i < attrs.getLength(); i++)
			{
				if (attrName.equalsIgnoreCase(attrs.getLocalName(i)))
				{
					if (attrValue.equalsIgnoreCase(attrs.getValue(i)))
					{
						ret = true;
						break;						
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "attributeEquals", new Boolean(ret));

		return ret;
	}

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need not
     * declare it.
     */
    static Class class$(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
