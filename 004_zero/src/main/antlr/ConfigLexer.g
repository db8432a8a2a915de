// Lexer for zero.config files; token types equal ConfigLexerTokenTypes. String bodies go to StringLexer.
header { package zero.core.config.antlr; import antlr.TokenStreamSelector; }
class ConfigLexer extends Lexer;
options { k=2; charVocabulary='\u0000'..'\uFFFE'; testLiterals=false; }
tokens { Quote; Reserved; Literal; GCKeyRef; GCKey; GCPathElement; VariableRef; Variable; Escapes; HexDigit;
  Object; Array; String; True; False; Null; Number; Digit; LBrace; RBrace; LBracket; RBracket; Comma; Colon;
  WS; OpSet; OpAppend; Include; Comment; }
{
    TokenStreamSelector _selector = null;
    public void setSelector(TokenStreamSelector selector) { _selector = selector; }
}
Quote : '"' { if (_selector != null) _selector.push("string"); } ;
Variable : '$' ('a'..'z'|'A'..'Z'|'_') ('a'..'z'|'A'..'Z'|'_'|'0'..'9')* ;
VariableRef : '$' '{'! ( ('a'..'z'|'A'..'Z'|'_') ('a'..'z'|'A'..'Z'|'_'|'0'..'9')* | GCKey { $setType(GCKeyRef); String k = $getText; $setText(k.substring(1)); } ) '}'! ;
GCKey : '/' ( GCPathElement )* ;
protected GCPathElement : ~(' '|'\t'|'\f'|'\r'|'\n'|'='|'+'|'"'|','|'{'|'}'|'['|']') ;
True : "true" ;
False : "false" ;
Null : "null" ;
Number : ('-')? (Digit)+ ('.' (Digit)+)? (('e'|'E') ('+'|'-')? (Digit)+)? ;
protected Digit : '0'..'9' ;
LBrace : '{' ;
RBrace : '}' ;
LBracket : '[' ;
RBracket : ']' ;
Comma : ',' ;
Colon : ':' ;
OpSet : '=' ;
OpAppend : "+=" ;
Include : "@include" ;
WS : ( ' ' | '\t' | '\f' | '\r' | '\n' { newline(); } )+ { $setType(Token.SKIP); } ;
Comment : '#' ( ~('\r'|'\n') )* { $setType(Token.SKIP); } ;
