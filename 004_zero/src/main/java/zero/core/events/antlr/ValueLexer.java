package zero.core.events.antlr;

import antlr.ByteBuffer;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.SemanticException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;
import antlr.TokenStreamSelector;
import antlr.collections.impl.BitSet;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

public class ValueLexer extends CharScanner implements ValueLexerTokenTypes, TokenStream {
    TokenStreamSelector _selector = null;

    int _openParenCounter = 0;
    public void setSelector(TokenStreamSelector selector) {
        _selector = selector;
    }
    public ValueLexer(InputStream in) {
        this(new ByteBuffer(in));
    }
    public ValueLexer(Reader in) {
        this(new CharBuffer(in));
    }
    public ValueLexer(InputBuffer ib) {
        this(new LexerSharedInputState(ib));
    }
    public ValueLexer(LexerSharedInputState state) {
        super(state);
        caseSensitiveLiterals = true;
        setCaseSensitive(true);
        literals = new Hashtable();
    }

    public Token nextToken() throws TokenStreamException {
        Token theRetToken = null;
        tryAgain:
        for (; ;) {
            Token _token = null;
            int _ttype = Token.INVALID_TYPE;
            resetText();
            try {   // for char stream error handling
                try {   // for lexical error handling
                    if (((LA(1) == ')') && (_openParenCounter == 0))) {
                        mRParen(true);
                        theRetToken = _returnToken;
                    } else if (((LA(1) >= '\u0000' && LA(1) <= '\ufffe'))) {
                        mValue(true);
                        theRetToken = _returnToken;
                    } else if ((LA(1) == EOF_CHAR)) {
                        uponEOF();
                        _returnToken = makeToken(Token.EOF_TYPE);
                    } else {
                        throw new NoViableAltForCharException((char) LA(1), getFilename(), getLine(), getColumn());
                    }
                    if (_returnToken == null) continue tryAgain; // found SKIP token
                    _ttype = _returnToken.getType();
                    _ttype = testLiteralsTable(_ttype);
                    _returnToken.setType(_ttype);
                    return _returnToken;
                } catch (RecognitionException e) {
                    throw new TokenStreamRecognitionException(e);
                }
            } catch (CharStreamException cse) {
                if (cse instanceof CharStreamIOException) {
                    throw new TokenStreamIOException(((CharStreamIOException) cse).io);
                } else {
                    throw new TokenStreamException(cse.getMessage());
                }
            }
        }
    }

    public final void mRParen(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
        Token _token = null;
        int _begin = text.length();
        int _ttype = RParen;

        if (!(_openParenCounter == 0))
            throw new SemanticException("(_openParenCounter == 0)");
        match(')');
        _selector.pop();

        if (_createToken && _token == null && _ttype != Token.SKIP) {
            _token = makeToken(_ttype);
            _token.setText(new String(text.getBuffer(), _begin, text.length() - _begin));
        }
        _returnToken = _token;
    }

    public final void mValue(boolean _createToken) throws RecognitionException, CharStreamException, TokenStreamException {
        Token _token = null;
        int _begin = text.length();
        int _ttype = Value;
        int _cnt5 = 0;
        for (; ;) {
            if ((LA(1) == '(')) {
                match('(');
                _openParenCounter++;
            } else if ((LA(1) == ')') && (_openParenCounter > 0)) {
                match(')');
                _openParenCounter--;
            } else if ((_tokenSet_0.member(LA(1)))) {
                match(_tokenSet_0);
            } else {
                if (_cnt5 >= 1) {
                    break;
                } else {
                    throw new NoViableAltForCharException((char) LA(1), getFilename(), getLine(), getColumn());
                }
            }
            _cnt5++;
        }
        if (_createToken && _token == null && _ttype != Token.SKIP) {
            _token = makeToken(_ttype);
            _token.setText(new String(text.getBuffer(), _begin, text.length() - _begin));
        }
        _returnToken = _token;
    }

    private static final long[] mk_tokenSet_0() {
        long[] data = new long[2048];
        data[0] = -3298534883329L;
        for (int i = 1; i <= 1022; i++) {
            data[i] = -1L;
        }
        data[1023] = 9223372036854775807L;
        return data;
    }

    public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());

}
