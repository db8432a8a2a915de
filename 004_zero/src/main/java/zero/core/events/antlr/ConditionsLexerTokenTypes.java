/*
 * Token type numbers shared by the conditions lexer, parser and tree walker; each value is also
 * the index of that token's entry in their token-name arrays.
 */
package zero.core.events.antlr;

public interface ConditionsLexerTokenTypes {
    int EOF = 1;
    int NULL_TREE_LOOKAHEAD = 3;
    int RParen = 4;
    int Value = 5;
    int And = 6;
    int Or = 7;
    int Not = 8;
    int SelectorMatch = 9;
    int SelectorNotMatch = 10;
    int RegexMatch = 11;
    int RegexNotMatch = 12;
    int LParen = 13;
    int GCKey = 14;
    int GCPathElement = 15;
    int WS = 16;
    int Rule = 17;
}
