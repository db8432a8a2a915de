/*
 * Token type numbers EOF through HexDigit, each equal to the same-named constant in
 * ConfigLexerTokenTypes.
 */
package zero.core.config.antlr;

public interface StringLexerTokenTypes {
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
}
