// Lexer for the body of a quoted config string; token types equal StringLexerTokenTypes.
// Emits unescaped Literal pieces, ${name} as VariableRef "$name", ${/zone/path} as GCKeyRef "/zone/path".
header { package zero.core.config.antlr; import antlr.TokenStreamSelector; }
class StringLexer extends Lexer;
options { k=1; charVocabulary='\u0000'..'\uFFFE'; testLiterals=false; }
tokens { Quote; Reserved; Literal; GCKeyRef; GCKey; GCPathElement; VariableRef; Variable; Escapes; HexDigit; }
{
    TokenStreamSelector _selector = null;
    public void setSelector(TokenStreamSelector selector) { _selector = selector; }
}
Quote : '"' { _selector.pop(); } ;
Literal : ( '\n' { newline(); } | Escapes | ~('"'|'\\'|'$'|'\n') )+ ;
VariableRef : '$' ( options { generateAmbigWarnings=false; } : '{'! ( ('a'..'z'|'A'..'Z'|'_') ('a'..'z'|'A'..'Z'|'_'|'0'..'9')*
    | GCKey { $setType(GCKeyRef); String k = $getText; $setText(k.substring(1)); } ) '}'! | { $setType(Literal); } ) ;
protected GCKey : '/' ( ~('}'|'"'|'\r'|'\n') )* ;
protected Escapes : '\\'! ( 'n' { $setText("\n"); } | 'r' { $setText("\r"); } | 't' { $setText("\t"); }
    | 'b' { $setText("\b"); } | 'f' { $setText("\f"); } | '"' | '\\' | '/' | '$' | '\''
    | 'u'! HexDigit HexDigit HexDigit HexDigit { char c = (char) Integer.parseInt($getText, 16); $setText(Character.toString(c)); } ) ;
protected HexDigit : '0'..'9' | 'a'..'f' | 'A'..'F' ;
