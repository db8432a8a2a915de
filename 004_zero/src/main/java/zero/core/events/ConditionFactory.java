/*
 * Turns a condition string from handler configuration into a Condition tree. Two ANTLR lexers feed
 * one parser through a token stream selector, and the parser builds an AST of ConfigSourceAST
 * nodes. A tree walker then converts that AST into the Condition that is returned.
 */
package zero.core.events;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;
import antlr.collections.AST;

import java.io.StringReader;

import zero.core.config.ConfigSourceAST;
import zero.core.events.antlr.ConditionsLexer;
import zero.core.events.antlr.ConditionsParser;
import zero.core.events.antlr.ConditionsTreeWalker;
import zero.core.events.antlr.ValueLexer;

public class ConditionFactory
{

 
    public static Condition parse(String s)
        throws RecognitionException, TokenStreamException
    {

        TokenStreamSelector selector = new TokenStreamSelector();

        final ConditionsLexer lexer = new ConditionsLexer(
                                          new StringReader(s)
                                      );
        lexer.setTokenObjectClass(
            "antlr.CommonHiddenStreamToken"
        );
        lexer.setSelector(selector);

        // Sharing the main lexer's input state lets the value lexer continue from the same
        // character position when the selector switches to it under the name value.
        final ValueLexer vLexer = new ValueLexer(
                                      lexer.getInputState()
                                  );

        // Both lexers produce the same hidden-stream token class, so the parser gets one kind of
        // token whichever lexer is active.
        vLexer.setTokenObjectClass(
            "antlr.CommonHiddenStreamToken"
        );
        vLexer.setSelector(selector);

        // Tokenizing starts with the main lexer; the selector is also given to the parser so its
        // grammar can switch streams.
        selector.select(lexer);
        selector.addInputStream(vLexer, "value");

        final ConditionsParser parser = new ConditionsParser(
                                            selector
                                        );
        parser.setASTNodeClass(
            ConfigSourceAST.class.getName()
        );
        parser.setSelector(selector);

        try
        {
            parser.rule();
        }
        catch(RuntimeException x)
        {
            final Throwable cause = x.getCause();
            if(cause instanceof RecognitionException)
                throw (RecognitionException)cause;
            else if(cause instanceof TokenStreamException)
                throw (TokenStreamException)cause;
            else
                throw x;
        }

        final AST ast = parser.getAST();

        final ConditionsTreeWalker walker = new ConditionsTreeWalker();

        return walker.condition(ast);

    }

}
