package com.ibm.trl.acf.impl.html.xpath;

import java.util.HashMap;

/**
 * <p>A node of the XPATH tree that an Automata walks: one step of a scope.</p>
 */
public abstract class Node
{
	public abstract void setStateOfScope(int stateOfScope);

	public abstract int getStateOfScope();

	public abstract void setNextNode(Node nextNode);

	public abstract HashMap getNextNodes();

	public abstract Node getPreviousNode();

	public abstract boolean isEnd();

	public abstract String getIdent();

	public abstract Condition getCondition();
}
