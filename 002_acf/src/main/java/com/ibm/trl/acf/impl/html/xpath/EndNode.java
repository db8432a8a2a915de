package com.ibm.trl.acf.impl.html.xpath;

import java.util.HashMap;

/**
 * <p>Class representating an END NODE in XPATH Tree
 * 
 */
public class EndNode extends Node
{
	//---------------------------------------------------
	// local variables
	//---------------------------------------------------
	private Node previousNode;
	
	/**
	 * <p>Constructor of EndNode.</p>
	 */
	public EndNode(Node previousNode)
	{
		//-------------------------------------------------------
		// set the previous node.
		//-------------------------------------------------------
		this.previousNode = previousNode;		
	}
	
	/**
     * <p>detects if this object equals to
     * an expected object.</p>
     * 
	 * @param obj   An object
	 */
	public boolean equals(Object obj)
	{
		// All end nodes are equal to one another, whatever their previous node.
		if (obj instanceof EndNode)
			return true;
		
		return false;
	}	

	/**
	 * <p>ignores the state of the scope; an end node has none.</p>
	 */
	public void setStateOfScope(int stateOfScope)
	{
	}	

	/**
	 * <p>returns the state of the scope (begin/disable)</p>
	 */
	public int getStateOfScope()
	{
		return 0;
	}		
	
	/**
	 * <p>ignored; an end node has no next node.</p>
	 * 
	 * @param nextNode	object of next node.
	 */
	public void setNextNode(Node nextNode)
	{
	}

	/**
	 * <p>gets the next nodes of this node.</p>
	 */
	public HashMap getNextNodes()
	{
		// There are no next nodes. Automata never moves a token here, because end nodes are keyed
		// by a null identifier.
		return null;
	}

	/**
	 * <p>gets the previous nodes of this node.</p>
	 */
	public Node getPreviousNode()
	{
		// This is the last step of either the scope or a disable target.
		return previousNode;
	}
	
	/**
	 * <p>returns true if this is an end node.</p>
	 */
	public boolean isEnd()
	{
		// This is the only node type that reports true.
		return true;
	}

	/**
	 * <p>returns the identity of this node.</p>
	 */
	public String getIdent()
	{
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
