package com.ibm.trl.acf.impl.html.xpath;

import com.ibm.trl.acf.api.html.XPathParserException;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Class for parsing XPath.</p>
 *
 */
public class XPathParser
{
	//-------------------------------------------------------------
	// Logger
	//-------------------------------------------------------------
	private static final String CLS = XPathParser.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

	/**
	 * <p>Constructor.</p>
	 */
	public XPathParser()
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "XPathParser");
			
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "XPathParser");
	}
	
	/**
	 * <p>parses the XPATH and create a Model for the Filter.</p>
	 * 
	 * @param scope    xpath for scope
	 * @param disableTargets list of disable targets.
	 */
	public Node parse(String scope, List disableTargets)
			throws XPathParserException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "parse", new Object[] { scope, disableTargets });
			
		//---------------------------------------------------------------
		// make the first node for BEGIN
		//---------------------------------------------------------------
		Node rootNode = new BeginNode();

		// An empty scope string makes parseScope return the begin node itself. Its setStateOfScope
		// ignores the value, so no node enables the scope.
		Node newNode;
		Node oldNode;

		//---------------------------------------------------------------
		// parse for scope
		//---------------------------------------------------------------
		newNode = this.parseScope(scope, rootNode);

		//---------------------------------------------------------------
		// the last node of the scope enables the scope.
		//---------------------------------------------------------------
		newNode.setStateOfScope(1);

		//---------------------------------------------------------------
		// if there are disable targets, then we
		// make the disable trees; otherwise end the scope.
		//---------------------------------------------------------------
		if (disableTargets == null || disableTargets.size() == 0)
		{
			// With no disable targets, the end node hangs directly off the scope's last step.
			newNode = new EndNode(oldNode = newNode);
			oldNode.setNextNode(newNode);
		}
		else
		{
			// Disable targets branch from the scope's last step, which keeps state 1.
			parseDisableTargets(disableTargets, newNode, scope);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "parse", rootNode);
			
		return rootNode;
	}

	/**
	 * <p>parses the scope of a filter.</p>
	 * 
	 * @param   xpath     the xpath to parse
	 * @param   newNode refference to node objects for the XPATH Tree.
	 */
	private Node parseScope(String xpath, Node newNode)
		throws XPathParserException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "parseScope", new Object[] { xpath, newNode });
			
		// Example: "/html//div[@id='x']" gives ChildNode "html", then DesendantNode "div" with
		// condition text "@id='x'". The condition is taken without its brackets.
		int idx = 0;
		int beginIdx;
	    String ident;
		String condition=null;
		boolean isDescendant;

		Node oldNode;
		//---------------------------------------------------------------
		// parse each step of the XPATH
		//---------------------------------------------------------------
		while (idx < xpath.length())
		{
			isDescendant = false;
			
			// Every step must start with '/'. After a condition's ']', only '/' or the end of the
			// string may follow.
			if (xpath.charAt(idx++) != '/')
				throw new XPathParserExceptionImpl(xpath + " is invalid form");

			if ((idx < xpath.length()) && (xpath.charAt(idx) == '/'))
			{
				idx++;
				isDescendant = true;
			}

			beginIdx = idx;
			// The identifier ends at the next '/' or '['. It may be empty; "/" alone yields a
			// child node named "".
			while ((idx < xpath.length()) && 
				   (xpath.charAt(idx) != '/') && 
				   (xpath.charAt(idx) != '['))
			{
				idx++;
			}
			ident = xpath.substring(beginIdx, idx);

			condition = null;
			if ((idx < xpath.length()) && (xpath.charAt(idx) == '['))
			{
				//--------------------------------------------------
				// be able to accept the condition like ...[@name='W3']
				//--------------------------------------------------
				int conditionBeginIdx = idx + 1;
				// The condition ends at the first ']' after '['; no nesting or quoting is taken
				// into account.
				while ((idx < xpath.length()) && (xpath.charAt(idx) != ']'))
				{
					idx++;
				}

				// A '[' without a closing ']' is rejected.
				if (idx >= xpath.length())
					throw new XPathParserExceptionImpl(xpath + " is invalid form");

				condition = xpath.substring(conditionBeginIdx, idx);
				idx++;
			}
			
			// Steps form a single chain. Each node's previous node is the step before it, which
			// Automata follows on end tags.
			oldNode = newNode;
			if (isDescendant)
			{
				newNode = new DesendantNode(ident, condition, 0, oldNode);
			}
			else
			{
				newNode = new ChildNode(ident, condition, 0, oldNode);
			}

			//---------------------------------------------------------------
			// set the next node, or follow an equal step that an earlier
			// disable target already set there
			//---------------------------------------------------------------
			if (newNode.equals(oldNode.getNextNodes().get(ident)))
				newNode = (Node)oldNode.getNextNodes().get(ident);
			else
				oldNode.setNextNode(newNode);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "parseScope", newNode);
			
		// This is the last step created, or the given node unchanged when the xpath is empty.
		return newNode;
	}
		
	/**
	 * <p>parses the disable-targets of a filter.</p>
	 *  
	 * @param   xpaths			xpaths of disableTarget under construction. 
	 * @param   newNode			reference to node objects for the XPATH Tree.
	 * @param   originalScope	original scope of xpaths.		
	 */
 	private void parseDisableTargets(List xpaths, Node newNode, String originalScope)
         throws XPathParserException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLS, "parseDisableTargets", new Object[] { xpaths, newNode, originalScope });
			
		Iterator i = xpaths.iterator();
		String subXpath;
		
		// Every target branches from this same node, the scope's last step, not from the previous
		// target.
		Node junctureNode = newNode;

		Node oldNode;
		//--------------------------------------------------
		// An entry of disable-targets
		//--------------------------------------------------
		while (i.hasNext())
		{
			String xpath = (String)i.next();
			
			//--------------------------------------------------
			// an entry of disable-targets
			// which does not start with the scope is invalid
			//--------------------------------------------------  
			if (!xpath.startsWith(originalScope))
			{
				// The prefix check is textual. Scope "/a/b" accepts "/a/bc", whose remainder "c"
				// then fails the '/' check in parseScope.
				throw new XPathParserExceptionImpl("[Invalid disable-target:" + xpath + "] "
						+ "The prefix of this scope must be " + originalScope);
			} 
			
			//--------------------------------------------------
			// subXpath = the part of xpath after the scope
			//--------------------------------------------------
			subXpath = xpath.substring(originalScope.length());

			// A target equal to the scope leaves an empty remainder, so the juncture node itself
			// comes back. The next line then sets it to 2, replacing the scope's 1.
			newNode = parseScope(subXpath, junctureNode);
			
			//--------------------------------------------------
			// the last node of a disable target disables the scope
			// and is followed by an end node.
			//--------------------------------------------------
			newNode.setStateOfScope(2);

			// Each target ends in its own end node, keyed by null in its last step's next nodes.
			newNode = new EndNode(oldNode = newNode);
			oldNode.setNextNode(newNode);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLS, "parseDisableTargets");
	}


    static Class class$(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
