// Lexer for handler conditions; token types equal ConditionsLexerTokenTypes (RParen, Value as in ValueLexer).
// After an operator the selector switches to ValueLexer ("value"), which reads the value.
header { package zero.core.events.antlr; import antlr.TokenStreamSelector; }
class ConditionsLexer extends Lexer;
options { k=2; charVocabulary='\u0000'..'\uFFFE'; testLiterals=false; }
tokens { RParen; Value; And; Or; Not; SelectorMatch; SelectorNotMatch; RegexMatch; RegexNotMatch; LParen;
  GCKey; GCPathElement; WS; Rule; }
{
    TokenStreamSelector _selector = null;
    public void setSelector(TokenStreamSelector selector) { _selector = selector; }
}
RParen : ')' ;
LParen : '(' ;
And : "&&" ;
Or : "||" ;
Not : '!' ;
SelectorMatch : "==" { _selector.push("value"); } ;
SelectorNotMatch : "!=" { _selector.push("value"); } ;
RegexMatch : "=~" { _selector.push("value"); } ;
RegexNotMatch : "!~" { _selector.push("value"); } ;
GCKey : '/' ( GCPathElement )* ;
protected GCPathElement : ~(' '|'\t'|'\f'|'\r'|'\n'|'('|')'|'='|'!'|'&'|'|') ;
WS : ( ' ' | '\t' | '\f' | '\r' | '\n' { newline(); } )+ { $setType(Token.SKIP); } ;
