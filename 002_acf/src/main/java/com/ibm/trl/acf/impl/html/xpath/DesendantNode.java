package com.ibm.trl.acf.impl.html.xpath;

import java.util.HashMap;

/**
 * <p>Class representating a NODE of XPATH Tree which represents
 * ancestant-descendant relation.</p>
 *
 */
public class DesendantNode extends Node
{
	//-----------------------------------------------------
	// local variables
	//-----------------------------------------------------
	private String ident;
	private Condition condition;
	private int stateOfScope;
	private HashMap nextNodes;
	private Node previousNode;

	/**
	 * <p>Constructor of a DesendantNode.</p>
	 *
	 * @param ident
	 * @param condition
	 * @param stateOfScope
	 * @param previousNode
	 */
	public DesendantNode(String ident, String condition, int stateOfScope, Node previousNode)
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
		// XPathParser passes 0 here and later sets 1 or 2 if this is the last step of the scope or
		// of a disable target.
		this.stateOfScope = stateOfScope;

		//------------------------------------------
		// init the next node table
		//------------------------------------------
		nextNodes = new HashMap();

		//------------------------------------------
		// set the previous node
		//------------------------------------------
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
		if (!(obj instanceof DesendantNode))
			return false;

		DesendantNode desendantToken = (DesendantNode) obj;
		if ((this.ident.equals(desendantToken.ident)) &&
			(this.condition == null ? desendantToken.condition == null
				: this.condition.equals(desendantToken.condition)))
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
		// When the element matched by this step closes, Automata.endElement moves the token here.
		// It then reports this node's state of scope, not the descendant's.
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
