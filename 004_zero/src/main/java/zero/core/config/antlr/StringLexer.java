// $ANTLR 2.7.7 (20060906): "StringLexer.g" -> "StringLexer.java"$
 package zero.core.config.antlr; import antlr.TokenStreamSelector; 
import java.io.InputStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.ANTLRException;
import java.io.Reader;
import java.util.Hashtable;
import antlr.CharScanner;
import antlr.InputBuffer;
import antlr.ByteBuffer;
import antlr.CharBuffer;
import antlr.Token;
import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.NoViableAltForCharException;
import antlr.MismatchedCharException;
import antlr.TokenStream;
import antlr.ANTLRHashString;
import antlr.LexerSharedInputState;
import antlr.collections.impl.BitSet;
import antlr.SemanticException;

/**
 * Splits the body of a quoted config string into Literal, VariableRef and GCKeyRef tokens, and
 * gives control back through its TokenStreamSelector when it reaches the closing quote.
 */
public class StringLexer extends antlr.CharScanner implements StringLexerTokenTypes, TokenStream
 {

    /**
     * Must be set through setSelector before a closing '"' is lexed, because mQuote calls pop on
     * it unconditionally.
     */
    TokenStreamSelector _selector = null;
    public void setSelector(TokenStreamSelector selector) { _selector = selector; }
public StringLexer(InputStream in) {
	this(new ByteBuffer(in));
}
public StringLexer(Reader in) {
	this(new CharBuffer(in));
}
public StringLexer(InputBuffer ib) {
	this(new LexerSharedInputState(ib));
}
public StringLexer(LexerSharedInputState state) {
	super(state);
	caseSensitiveLiterals = true;
	setCaseSensitive(true);
	literals = new Hashtable();
}

/**
 * Picks a rule from one character of lookahead: '"' gives Quote, '$' gives VariableRef, and a
 * member of _tokenSet_0 starts a Literal run. End of input gives an EOF token, and any other
 * character raises NoViableAltForCharException.
 */
public Token nextToken() throws TokenStreamException {
	Token theRetToken=null;
tryAgain:
	for (;;) {
		Token _token = null;
		int _ttype = Token.INVALID_TYPE;
		// Empties the shared text buffer so that each token's text starts at offset 0, because the
		// rule methods cut their text from the _begin offset they record.
		resetText();
		try {   // for char stream error handling
			try {   // for lexical error handling
				switch ( LA(1)) {
				case '"':
				{
					mQuote(true);
					theRetToken=_returnToken;
					break;
				}
				case '$':
				{
					mVariableRef(true);
					theRetToken=_returnToken;
					break;
				}
				default:
					if ((_tokenSet_0.member(LA(1)))) {
						mLiteral(true);
						theRetToken=_returnToken;
					}
				else {
					if (LA(1)==EOF_CHAR) {uponEOF(); _returnToken = makeToken(Token.EOF_TYPE);}
				else {throw new NoViableAltForCharException((char)LA(1), getFilename(), getLine(), getColumn());}
				}
				}
				// A null token means the rule chose SKIP, so scanning starts again at the next
				// character.
				if ( _returnToken==null ) continue tryAgain; // found SKIP token
				_ttype = _returnToken.getType();
				_returnToken.setType(_ttype);
				return _returnToken;
			}
			catch (RecognitionException e) {
				throw new TokenStreamRecognitionException(e);
			}
		}
		catch (CharStreamException cse) {
			// IO failures keep the underlying IOException, so callers of the TokenStream can tell
			// them apart from malformed input.
			if ( cse instanceof CharStreamIOException ) {
				throw new TokenStreamIOException(((CharStreamIOException)cse).io);
			}
			else {
				throw new TokenStreamException(cse.getMessage());
			}
		}
	}
}

	/**
	 * Consumes the closing quote and pops the selector, so the parser's next token comes from the
	 * stream that was active before this lexer. This Quote token, with text '"', is still returned
	 * from here.
	 */
	public final void mQuote(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Quote;
		int _saveIndex;
		
		match('"');
		_selector.pop();
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * Builds one Literal token from one or more characters and stops at the first character that
	 * is not a newline, a backslash or a member of _tokenSet_1. Escapes are decoded in place, so
	 * for input a, backslash, t, b the text becomes a, tab, b.
	 */
	public final void mLiteral(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Literal;
		int _saveIndex;
		
		{
		// _cnt5 counts the characters consumed, and stopping before the first one throws, so a
		// Literal is never empty.
		int _cnt5=0;
		_loop5:
		do {
			switch ( LA(1)) {
			case '\n':
			{
				match('\n');
				newline();
				break;
			}
			case '\\':
			{
				// Called with false so that no separate token is made, which leaves its rewrite of
				// the shared buffer inside this literal's text.
				mEscapes(false);
				break;
			}
			default:
				if ((_tokenSet_1.member(LA(1)))) {
					{
					match(_tokenSet_1);
					}
				}
			else {
				if ( _cnt5>=1 ) { break _loop5; } else {throw new NoViableAltForCharException((char)LA(1), getFilename(), getLine(), getColumn());}
			}
			}
			_cnt5++;
		} while (true);
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * Decodes one escape by rewriting the text from its own _begin offset. The backslash is always
	 * dropped, and n, r, t, b and f become control characters. Quote, backslash, slash, dollar and
	 * apostrophe stay as written, so backslash-$ puts a plain $ in a literal without starting a
	 * reference.
	 */
	protected final void mEscapes(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = Escapes;
		int _saveIndex;
		
		// Recording the length, matching and then truncating consumes a character without keeping
		// it in the text.
		_saveIndex=text.length();
		match('\\');
		text.setLength(_saveIndex);
		{
		switch ( LA(1)) {
		case 'n':
		{
			match('n');
			// Truncating to _begin removes the letter just matched before the decoded character is
			// appended.
			text.setLength(_begin); text.append("\n");
			break;
		}
		case 'r':
		{
			match('r');
			text.setLength(_begin); text.append("\r");
			break;
		}
		case 't':
		{
			match('t');
			text.setLength(_begin); text.append("\t");
			break;
		}
		case 'b':
		{
			match('b');
			text.setLength(_begin); text.append("\b");
			break;
		}
		case 'f':
		{
			match('f');
			text.setLength(_begin); text.append("\f");
			break;
		}
		case '"':
		{
			match('"');
			break;
		}
		case '\\':
		{
			match('\\');
			break;
		}
		case '/':
		{
			match('/');
			break;
		}
		case '$':
		{
			match('$');
			break;
		}
		case '\'':
		{
			match('\'');
			break;
		}
		case 'u':
		{
			_saveIndex=text.length();
			match('u');
			text.setLength(_saveIndex);
			mHexDigit(false);
			mHexDigit(false);
			mHexDigit(false);
			mHexDigit(false);
			// The four digits sit at _begin, so for u0041 the text 0041 parses as hex 0x41 = 65,
			// and the single char A replaces the digits. Exactly four digits are required.
			char c = (char) Integer.parseInt(new String(text.getBuffer(),_begin,text.length()-_begin), 16); text.setLength(_begin); text.append(Character.toString(c));
			break;
		}
		default:
		{
			throw new NoViableAltForCharException((char)LA(1), getFilename(), getLine(), getColumn());
		}
		}
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * Keeps the $, then branches on the next character. With { it reads an identifier or a / key
	 * and requires a closing }, dropping both braces, so ${name1} yields VariableRef with text
	 * $name1. Without { a lone $ is returned as a Literal.
	 */
	public final void mVariableRef(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = VariableRef;
		int _saveIndex;
		
		match('$');
		{
		if ((LA(1)=='{')) {
			_saveIndex=text.length();
			match('{');
			text.setLength(_saveIndex);
			{
			// The first identifier character must be a letter or an underscore, and digits are
			// allowed only in the loop that follows, so ${1a} is rejected.
			switch ( LA(1)) {
			case 'A':  case 'B':  case 'C':  case 'D':
			case 'E':  case 'F':  case 'G':  case 'H':
			case 'I':  case 'J':  case 'K':  case 'L':
			case 'M':  case 'N':  case 'O':  case 'P':
			case 'Q':  case 'R':  case 'S':  case 'T':
			case 'U':  case 'V':  case 'W':  case 'X':
			case 'Y':  case 'Z':  case '_':  case 'a':
			case 'b':  case 'c':  case 'd':  case 'e':
			case 'f':  case 'g':  case 'h':  case 'i':
			case 'j':  case 'k':  case 'l':  case 'm':
			case 'n':  case 'o':  case 'p':  case 'q':
			case 'r':  case 's':  case 't':  case 'u':
			case 'v':  case 'w':  case 'x':  case 'y':
			case 'z':
			{
				{
				switch ( LA(1)) {
				case 'a':  case 'b':  case 'c':  case 'd':
				case 'e':  case 'f':  case 'g':  case 'h':
				case 'i':  case 'j':  case 'k':  case 'l':
				case 'm':  case 'n':  case 'o':  case 'p':
				case 'q':  case 'r':  case 's':  case 't':
				case 'u':  case 'v':  case 'w':  case 'x':
				case 'y':  case 'z':
				{
					matchRange('a','z');
					break;
				}
				case 'A':  case 'B':  case 'C':  case 'D':
				case 'E':  case 'F':  case 'G':  case 'H':
				case 'I':  case 'J':  case 'K':  case 'L':
				case 'M':  case 'N':  case 'O':  case 'P':
				case 'Q':  case 'R':  case 'S':  case 'T':
				case 'U':  case 'V':  case 'W':  case 'X':
				case 'Y':  case 'Z':
				{
					matchRange('A','Z');
					break;
				}
				case '_':
				{
					match('_');
					break;
				}
				default:
				{
					throw new NoViableAltForCharException((char)LA(1), getFilename(), getLine(), getColumn());
				}
				}
				}
				{
				_loop11:
				do {
					switch ( LA(1)) {
					case 'a':  case 'b':  case 'c':  case 'd':
					case 'e':  case 'f':  case 'g':  case 'h':
					case 'i':  case 'j':  case 'k':  case 'l':
					case 'm':  case 'n':  case 'o':  case 'p':
					case 'q':  case 'r':  case 's':  case 't':
					case 'u':  case 'v':  case 'w':  case 'x':
					case 'y':  case 'z':
					{
						matchRange('a','z');
						break;
					}
					case 'A':  case 'B':  case 'C':  case 'D':
					case 'E':  case 'F':  case 'G':  case 'H':
					case 'I':  case 'J':  case 'K':  case 'L':
					case 'M':  case 'N':  case 'O':  case 'P':
					case 'Q':  case 'R':  case 'S':  case 'T':
					case 'U':  case 'V':  case 'W':  case 'X':
					case 'Y':  case 'Z':
					{
						matchRange('A','Z');
						break;
					}
					case '_':
					{
						match('_');
						break;
					}
					case '0':  case '1':  case '2':  case '3':
					case '4':  case '5':  case '6':  case '7':
					case '8':  case '9':
					{
						matchRange('0','9');
						break;
					}
					default:
					{
						break _loop11;
					}
					}
				} while (true);
				}
				break;
			}
			case '/':
			{
				mGCKey(false);
				// The text from _begin still starts with the kept $, and substring(1) removes it,
				// so ${/app/name} yields GCKeyRef with text /app/name.
				_ttype = GCKeyRef; String k = new String(text.getBuffer(),_begin,text.length()-_begin); text.setLength(_begin); text.append(k.substring(1));
				break;
			}
			default:
			{
				throw new NoViableAltForCharException((char)LA(1), getFilename(), getLine(), getColumn());
			}
			}
			}
			_saveIndex=text.length();
			// match throws MismatchedCharException if } does not follow either form.
			match('}');
			text.setLength(_saveIndex);
		}
		else {
			// Nothing after the $ is consumed, so the next call resumes at that character.
			_ttype = Literal;
		}
		
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * Matches / followed by zero or more members of _tokenSet_2, so ${/} is accepted with key text
	 * /. The first character that is not a member must be the closing }.
	 */
	protected final void mGCKey(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = GCKey;
		int _saveIndex;
		
		match('/');
		{
		_loop15:
		do {
			if ((_tokenSet_2.member(LA(1)))) {
				{
				match(_tokenSet_2);
				}
			}
			else {
				break _loop15;
			}
			
		} while (true);
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	/**
	 * Accepts one digit of either letter case, since Integer.parseInt with radix 16 reads both
	 * cases alike.
	 */
	protected final void mHexDigit(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
		int _ttype; Token _token=null; int _begin=text.length();
		_ttype = HexDigit;
		int _saveIndex;
		
		switch ( LA(1)) {
		case '0':  case '1':  case '2':  case '3':
		case '4':  case '5':  case '6':  case '7':
		case '8':  case '9':
		{
			matchRange('0','9');
			break;
		}
		case 'a':  case 'b':  case 'c':  case 'd':
		case 'e':  case 'f':
		{
			matchRange('a','f');
			break;
		}
		case 'A':  case 'B':  case 'C':  case 'D':
		case 'E':  case 'F':
		{
			matchRange('A','F');
			break;
		}
		default:
		{
			throw new NoViableAltForCharException((char)LA(1), getFilename(), getLine(), getColumn());
		}
		}
		if ( _createToken && _token==null && _ttype!=Token.SKIP ) {
			_token = makeToken(_ttype);
			_token.setText(new String(text.getBuffer(), _begin, text.length()-_begin));
		}
		_returnToken = _token;
	}
	
	
	/**
	 * Each set is a bitmap with one bit per char value in 64-bit words. Words 0 to 1023 cover all
	 * 65536 chars and the higher words stay zero. Word 1023 clears only its top bit, so char
	 * 0xFFFF, the EOF_CHAR value, is never a member.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = new long[2048];
		data[0]=-85899345921L;
		for (int i = 1; i<=1022; i++) { data[i]=-1L; }
		data[1023]=9223372036854775807L;
		return data;
	}
	/**
	 * nextToken uses _tokenSet_0 to decide which characters open a Literal, mLiteral uses
	 * _tokenSet_1 to decide which ones continue it, and mGCKey uses _tokenSet_2 for the characters
	 * of a key.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = new long[2048];
		data[0]=-85899346945L;
		data[1]=-268435457L;
		for (int i = 2; i<=1022; i++) { data[i]=-1L; }
		data[1023]=9223372036854775807L;
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = new long[2048];
		data[0]=-17179878401L;
		data[1]=-2305843009213693953L;
		for (int i = 2; i<=1022; i++) { data[i]=-1L; }
		data[1023]=9223372036854775807L;
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	
	}
