/*
 * Produces indented JSON by overriding the encoder's layout hooks: a space after each colon, a
 * newline before each entry and closing bracket, and three spaces per nesting level.
 */
package zero.json.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * <p>Main class used for converting a java object into it's JSON format.(Additional formattings
 * are inserted to make it more readable)</p>
 */
public class JsonEncoderVerbose extends JsonEncoder {
    /**
     * Current nesting depth, raised when a container opens and lowered when it closes.
     */
    private int indent = 0;

    public JsonEncoderVerbose(Writer writer) {
        super(writer);
    }

    public JsonEncoderVerbose(OutputStream os) throws UnsupportedEncodingException {
        super(os);
    }

    @Override
    public void space() throws IOException {
        this.writeRawString(" ");
    }

    @Override
    public void newLine() throws IOException {
        this.writeRawString("\n");
    }

    @Override
    public void indent() throws IOException {
        for (int i = 0; i < this.indent; i++) {
            this.writeRawString("   ");
        }
    }

    @Override
    public void indentPush() {
        indent++;
    }

    @Override
    public void indentPop() {
        // Pushes and pops must pair up; dropping below zero throws IllegalStateException.
        indent--;

        if (indent < 0) {
            throw new IllegalStateException();
        }
    }
}
