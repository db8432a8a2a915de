package com.ibm.trl.acf.impl.html.xpath;

/**
 * <p>A position of the Automata in the XPATH tree with the identifiers of the elements it
 * matched so far.</p>
 */
public class Token
{
	Node currentNodesIdx;
	SimpleList matched;
	Token prevToken;

	public Token(Node node)
	{
		currentNodesIdx = node;
		matched = new SimpleList();
	}

	/**
	 * <p>returns a copy at the same node with the same matches, whose previous token is this.</p>
	 */
	public Token duplicate()
	{
		Token token = new Token(currentNodesIdx);
		for (SimpleEntry e = matched.first; e != null; e = e.next)
			token.matched.add(e.item);
		token.prevToken = this;
		return token;
	}

	public String toString()
	{
		return "Token@" + Integer.toHexString(hashCode());
	}
}
