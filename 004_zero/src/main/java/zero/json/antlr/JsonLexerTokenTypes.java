/*
 * Integer codes for the token and node types shared by the JSON parser and tree walker; each value
 * is its index in `_tokenNames`.
 */
package zero.json.antlr;

public interface JsonLexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int Object = 4;
	int Array = 5;
	int String = 6;
	int Escapes = 7;
	int HexDigit = 8;
	int Number = 9;
	int Digit = 10;
	int True = 11;
	int False = 12;
	int Null = 13;
	int LBrace = 14;
	int RBrace = 15;
	int LBracket = 16;
	int RBracket = 17;
	int Comma = 18;
	int Colon = 19;
	int WS = 20;
}
