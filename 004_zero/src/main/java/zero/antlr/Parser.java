package zero.antlr;

import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;

/**
 * A Zero parser based on the ANTLR LL(K) parser.
 */

public class Parser extends LLkParser {

    /**
     * Constructor which sets the shared input state (and a lookhahead).
     */

    public Parser(ParserSharedInputState state, int k_) {
        super(state, k_);
    }

    /**
     * Constructor which sets the token buffer (and a lookhahead).
     */

    public Parser(TokenBuffer tokenBuf, int k_) {
        super(tokenBuf, k_);
    }

    /**
     * Constructor which sets the token stream (and a lookhahead).
     */

    public Parser(TokenStream lexer, int k_) {
        super(lexer, k_);
    }

    /**
     * Constructor which sets a lookhahead but no token buffer. This
     * must be set later using {@link LLkParser#setTokenBuffer}
     */

    public Parser(int k_) {
        super(k_);
    }


    /**
     * Report a recognition exception by rethrowing it wrapped in a
     * RuntimeException.
     */

    public void reportError(RecognitionException ex) {
        // Recognition errors are never recovered from or skipped; the first one escapes as an
        // unchecked exception, so a parse stops at the first mistake and callers must catch
        // RuntimeException to see the cause.
        throw new RuntimeException(ex);
    }
}
