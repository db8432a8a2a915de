/*
 * Wraps the raw request OutputStream left by the destination so that each write, flush and close
 * runs between engine.pushContext and engine.popContext. The pop is done in finally, so a failing
 * call still unwinds the context. ConnectionEngine creates it in getRequestOutputStream and
 * flushes and closes it in pushRequestAndPrepareForResponse.
 */
package zero.core.connection.engine;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionRequestOutputStream extends OutputStream {

    ConnectionEngine engine;
    OutputStream stream;

    /**
     * Protected, so outside the package only subclasses can create one.
     */
    protected ConnectionRequestOutputStream(ConnectionEngine engine, OutputStream stream) {
        this.engine = engine;
        this.stream = stream;
    }

    @Override
    public void write(int i) throws IOException {
        engine.pushContext();
        try {
            stream.write(i);
        } finally {
            engine.popContext();
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        engine.pushContext();
        try {
            stream.write(b);
        } finally {
            engine.popContext();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        engine.pushContext();
        try {
            stream.write(b, off, len);
        } finally {
            engine.popContext();
        }
    }

    @Override
    public void flush() throws IOException {
        engine.pushContext();
        try {
            stream.flush();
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
