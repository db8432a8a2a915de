/*
 * Wraps a response InputStream that is not in memory so that each read and close runs with the
 * owning engine's context pushed, and pops it in finally even when the call throws.
 * ConnectionEngine creates it in wrapBodyInputStreamIfNecessary. Methods not overridden here, such
 * as skip and available, keep InputStream's default behaviour.
 */
package zero.core.connection.engine;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionResponseInputStream extends InputStream {

    ConnectionEngine engine;
    InputStream stream;

    protected ConnectionResponseInputStream(ConnectionEngine engine, InputStream stream) {
        this.engine = engine;
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        engine.pushContext();
        try {
            return stream.read();
        } finally {
            engine.popContext();
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        engine.pushContext();
        try {
            return stream.read(b);
        } finally {
            engine.popContext();
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        engine.pushContext();
        try {
            return stream.read(b, off, len);
        } finally {
            engine.popContext();
        }
    }

    @Override
    public void close() throws IOException {
        engine.pushContext();
        try {
            stream.close();
        } finally {
            engine.popContext();
        }
    }
}
