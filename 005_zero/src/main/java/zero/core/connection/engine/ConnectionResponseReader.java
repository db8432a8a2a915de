/*
 * Wraps a response Reader so that each read and close runs with the owning engine's context pushed
 * and popped in finally. ConnectionEngine creates it in wrapBodyReaderIfNecessary.
 */
package zero.core.connection.engine;

import java.io.IOException;
import java.io.Reader;

public class ConnectionResponseReader extends Reader {

    ConnectionEngine engine;
    Reader reader;

    protected ConnectionResponseReader(ConnectionEngine engine, Reader reader) {
        this.engine = engine;
        this.reader = reader;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        engine.pushContext();
        try {
            return reader.read(cbuf, off, len);
        } finally {
            engine.popContext();
        }
    }

    @Override
    public void close() throws IOException {
        engine.pushContext();
        try {
            reader.close();
        } finally {
            engine.popContext();
        }
    }
}
