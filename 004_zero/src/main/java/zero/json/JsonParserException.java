package zero.json;

import java.io.IOException;

/**
 * General IOException for any error coming while parsing Json
 * 
 *
 */
public class JsonParserException extends IOException
{
    public JsonParserException(Throwable t)
    {
        // The cause's message is copied and the cause attached, so both the text and the original
        // stack trace survive.
        super(t.getMessage());
        initCause(t);
    }
}
