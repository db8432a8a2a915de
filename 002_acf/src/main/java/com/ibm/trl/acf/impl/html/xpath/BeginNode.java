package com.ibm.trl.acf.impl.html.xpath;

import java.util.HashMap;

/** 
 * <p>Class representating a BEGIN node in XPATH Tree
 * 
 */
public class BeginNode extends Node
{
	//---------------------------------------------------------------
	// local variables
	//---------------------------------------------------------------
	private HashMap nextNodes = null;
	
	/**
	 * Root of the XPath tree. Its next nodes are keyed by the child's identifier, so two first
	 * steps with the same identifier replace each other.
	 */
	public BeginNode()
	{
		//---------------------------------------------------------------
		// init the next node table
		//---------------------------------------------------------------
		nextNodes = new HashMap();		
	}

	/**
     * <p>detects if this object equals to
     * an expected object.</p>
     * 
	 * @param obj   An object
	 */
	public boolean equals(Object obj)
	{
		// All begin nodes are equal to one another, whatever their next nodes.
		if (obj instanceof BeginNode)
			return true;

		return false;
	}
	
	/**
	 * <p>ignores the state of the scope; a begin node has none.</p>	 
	 */
	public void setStateOfScope(int stateOfScope)
	{}	

	/**
	 * <p>returns the state of the scope (begin/disable)</p>
	 */
	public int getStateOfScope()
	{
		return 0;
	}		
	
	/**
	 * <p>sets the next node of the begin node.</p>
	 * 
	 * @param nextNode	object of next node.
	 */
	public void setNextNode(Node nextNode)
	{		
		nextNodes.put(nextNode.getIdent(), nextNode);
	}
	

	/**
	 * <p>gets the next nodes of this node.</p>
	 */
	public HashMap getNextNodes()
	{
		return nextNodes;
	}

	/**
	 * <p>gets the previous nodes of this node.</p>
	 */
	public Node getPreviousNode()
	{
		// A null previous node marks the root; nothing precedes it.
		return null;
	}

	/**
	 * <p>returns true if this is an end node.</p>
	 */
	public boolean isEnd()
	{
		return false;
	}

	/**
	 * <p>returns the identity of this node.</p>
	 */
	public String getIdent()
	{
		// A null identifier means no element name can select this node.
		return null;
	}	
	
	/**
	 * <p>gets the condition of this node</p>
	 */
	public Condition getCondition()
	{
		return null;
	}
}
