/*
 * Constant token type numbers for the value lexer.
 */
package zero.core.events.antlr;

public interface ValueLexerTokenTypes {
	public static final int EOF = 1;
	public static final int NULL_TREE_LOOKAHEAD = 3;
	public static final int RParen = 4;
	public static final int Value = 5;
}
