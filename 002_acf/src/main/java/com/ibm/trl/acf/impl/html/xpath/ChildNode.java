package com.ibm.trl.acf.impl.html.xpath;

import java.util.HashMap;

/**
 * <p>Class representating a NODE in XPATH Tree
 * 
 */
public class ChildNode extends Node
{
	//-----------------------------------------------------------
	// local variables
	//-----------------------------------------------------------
	private String ident;
	private Condition condition;
	private int stateOfScope;
	private HashMap nextNodes;
	private Node previousNode;

	/**
	 * <p>Constructor of ChildNode object.</p>
	 * 
	 * @param ident		name of the node
	 * @param condition	condition of the node
	 * @param stateOfScope  state of the scope
	 * @param previousNode  the previous node
	 */
	public ChildNode(String ident, String condition, int stateOfScope, Node previousNode)
	{
		//------------------------------------------
		// init variables
		//------------------------------------------
		this.ident = ident;
		// The condition text is parsed only when given. A null condition makes
		// Automata.attributeEquals accept any attributes.
		if (condition == null)
			this.condition = null;
		else
			this.condition = new Condition(condition);
		// XPathParser passes 0 here and later sets 1 on the scope's last step or 2 on a disable
		// target's last step.
		this.stateOfScope = stateOfScope;

		this.previousNode = previousNode;
		
		//------------------------------------------
		// init the next node table
		//------------------------------------------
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
		if (!(obj instanceof ChildNode))
			return false;

		ChildNode childToken = (ChildNode)obj;

		if (this.condition == null)
		{
			if (childToken.condition == null)
				return this.ident.equals(childToken.ident);
			else
				return false;
		}
		else
		{
			if (childToken.condition == null)
				return false;
		}

		if ((this.ident.equals(childToken.ident)) && 
				(this.condition.equals(childToken.condition)))
			return true;

		return false;
	}
	
	/**
	 * <p>sets the state of the scope.</p>	 
	 */
	public void setStateOfScope(int stateOfScope)
	{
		this.stateOfScope = stateOfScope;
	}	

	/**
	 * <p>returns the state of the scope (begin/disable)</p>
	 */
	public int getStateOfScope()
	{
		// 0 for intermediate steps, 1 where the scope begins, 2 where a disable target ends it.
		// Automata returns this value to its caller.
		return stateOfScope;
	}		
	
	/**
	 * <p>sets the next node of this node.</p> 
	 * 
	 * @param nextNode	object of next node.
	 */
	public void setNextNode(Node nextNode)
	{		
		// Keyed by the next node's identifier, so a later step with the same identifier replaces
		// the earlier one.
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
		// Automata.endElement moves a token back to this node when the element matched by this
		// step closes.
		return previousNode;
	}

	/**
	 * <p>returns the identity of this node.</p>
	 */
	public String getIdent()
	{
		return ident;
	}	
	
	/**
	 * <p>gets the condition of this node</p>
	 */
	public Condition getCondition()
	{
		return condition;
	}

	/**
	 * <p>returns true if this is an end node.</p>
	 */
	public boolean isEnd()
	{
		return false;
	}	
}
