// JSON lexer; token types equal JsonLexerTokenTypes. String text is unquoted and unescaped
// (escapes as written by JsonEncoder.writeString); whitespace is skipped.
header { package zero.json.antlr; }
class JsonLexer extends Lexer;
options { k=1; charVocabulary='\u0000'..'\uFFFE'; testLiterals=false; }
tokens { Object; Array; String; Escapes; HexDigit; Number; Digit; True; False; Null;
  LBrace; RBrace; LBracket; RBracket; Comma; Colon; WS; }
String : '"'! ( Escapes | ~('"'|'\\') )* '"'! ;
protected Escapes : '\\'! ( '0' { $setText("\0"); } | 'b' { $setText("\b"); } | 't' { $setText("\t"); }
    | 'n' { $setText("\n"); } | 'f' { $setText("\f"); } | 'r' { $setText("\r"); } | '"' | '\\' | '/'
    | 'u'! HexDigit HexDigit HexDigit HexDigit { char c = (char) Integer.parseInt($getText, 16); $setText(Character.toString(c)); } ) ;
protected HexDigit : '0'..'9' | 'a'..'f' | 'A'..'F' ;
Number : ('-')? (Digit)+ ('.' (Digit)+)? (('e'|'E') ('+'|'-')? (Digit)+)? ;
protected Digit : '0'..'9' ;
True : "true" ;
False : "false" ;
Null : "null" ;
LBrace : '{' ;
RBrace : '}' ;
LBracket : '[' ;
RBracket : ']' ;
Comma : ',' ;
Colon : ':' ;
WS : ( ' ' | '\t' | '\r' | '\n' { newline(); } )+ { $setType(Token.SKIP); } ;
