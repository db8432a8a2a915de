/*
 * Sets the integer token types that ConfigParser matches on, and the numbering that indexes its
 * token-name table. The values 0 and 2 are left unused. Object, Array and String also label tree
 * nodes that the parser creates itself.
 */
package zero.core.config.antlr;

public interface ConfigLexerTokenTypes {
    int EOF = 1;
    int NULL_TREE_LOOKAHEAD = 3;
    int Quote = 4;
    int Reserved = 5;
    int Literal = 6;
    int GCKeyRef = 7;
    int GCKey = 8;
    int GCPathElement = 9;
    int VariableRef = 10;
    int Variable = 11;
    int Escapes = 12;
    int HexDigit = 13;
    int Object = 14;
    int Array = 15;
    int String = 16;
    int True = 17;
    int False = 18;
    int Null = 19;
    int Number = 20;
    int Digit = 21;
    int LBrace = 22;
    int RBrace = 23;
    int LBracket = 24;
    int RBracket = 25;
    int Comma = 26;
    int Colon = 27;
    int WS = 28;
    int OpSet = 29;
    int OpAppend = 30;
    int Include = 31;
    int Comment = 32;
}
