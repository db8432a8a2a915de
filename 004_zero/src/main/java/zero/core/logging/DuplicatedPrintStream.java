/*
 * A PrintStream that copies each write, print, format and append call to two target streams,
 * always stream1 first and then stream2. The superclass is built on an in-memory buffer, but the
 * overridden methods forward straight to the targets instead of writing there. Calls that return a
 * PrintStream return this wrapper, so chained calls keep going to both targets.
 */
package zero.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

public class DuplicatedPrintStream extends PrintStream {
    
    /**
     * The two targets; this class does not create them, but close() closes both.
     */
    PrintStream stream1;
    PrintStream stream2;
    
    public DuplicatedPrintStream(PrintStream stream1, PrintStream stream2) {
        // PrintStream needs an underlying stream; this buffer only satisfies the constructor.
        super(new ByteArrayOutputStream());
        this.stream1 = stream1;
        this.stream2 = stream2;
    }
    
    @Override
    public void flush() {
        // Flushing both targets pushes out whatever each has buffered, since output passes
        // straight through this wrapper.
        stream1.flush();
        stream2.flush();
    }
    
    @Override
    public void write(byte[] buf, int off, int len) {
        // The same byte range goes to each target, so bytes split across several calls reach both
        // in the same order.
        stream1.write(buf, off, len);
        stream2.write(buf, off, len);
    }
    
    @Override
    public void write(int b) {
        stream1.write(b);
        stream2.write(b);
    }
    
    /**
     * PrintStream.write(byte[]) declares IOException, so this override keeps that throws clause
     * even though both targets are PrintStreams.
     */
    @Override
    public void write(byte[] b) throws IOException {
        stream1.write(b);
        stream2.write(b);
    }
    
    @Override
    public void close() {
        stream1.close();
        stream2.close();
    }
    
    @Override
    public PrintStream append(char c) {
        this.stream1.append(c);
        this.stream2.append(c);
        return this;
    }
    
    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        this.stream1.append(csq, start, end);
        this.stream2.append(csq, start, end);
        return this;
    }
    
    @Override
    public PrintStream append(CharSequence csq) {
        this.stream1.append(csq);
        this.stream2.append(csq);
        return this;
    }
    
    @Override
    public boolean checkError() {
        // The || short-circuits: when stream1 already reports an error, stream2.checkError() is
        // not called, so stream2 is not flushed by this call. The result is true if either target
        // has an error.
        boolean result = this.stream1.checkError() || this.stream2.checkError();
        return result;
    }
    
    /**
     * Does nothing, so calling it leaves the targets' error flags as they were.
     */
    @Override
    protected void clearError() {
        // not implemented
    }
    
    @Override
    public PrintStream format(Locale l, String format, Object... args) {
        // Each target formats with its own call; the locale given here applies to both.
        this.stream1.format(l, format, args);
        this.stream2.format(l, format, args);
        return this;
    }
    
    @Override
    public PrintStream format(String format, Object... args) {
        this.stream1.format(format, args);
        this.stream2.format(format, args);
        return this;
    }
    
    @Override
    public void print(boolean b) {
        // Each print and println overload forwards the same value to both targets, so each target
        // writes its own line separator.
        this.stream1.print(b);
        this.stream2.print(b);
    }
    
    @Override
    public void print(char c) {
        this.stream1.print(c);
        this.stream2.print(c);
    }
    
    @Override
    public void print(char[] s) {
        this.stream1.print(s);
        this.stream2.print(s);
    }
    
    @Override
    public void print(double d) {
        this.stream1.print(d);
        this.stream2.print(d);
    }
    
    @Override
    public void print(float f) {
        this.stream1.print(f);
        this.stream2.print(f);
    }
    
    @Override
    public void print(int i) {
        this.stream1.print(i);
        this.stream2.print(i);
    }
    
    @Override
    public void print(long l) {
        this.stream1.print(l);
        this.stream2.print(l);
    }
    
    @Override
    public void print(Object obj) {
        this.stream1.print(obj);
        this.stream2.print(obj);
    }
    
    @Override
    public void print(String s) {
        this.stream1.print(s);
        this.stream2.print(s);
    }
    
    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
        this.stream1.printf(l, format, args);
        this.stream2.printf(l, format, args);
        return this;
    }
    
    @Override
    public PrintStream printf(String format, Object... args) {
        this.stream1.printf(format, args);
        this.stream2.printf(format, args);
        return this;
    }
    
    @Override
    public void println() {
        this.stream1.println();
        this.stream2.println();
    }
    
    @Override
    public void println(boolean x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
    
    @Override
    public void println(char x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
    
    @Override
    public void println(char[] x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
    
    @Override
    public void println(double x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
    
    @Override
    public void println(float x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
    
    @Override
    public void println(int x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
    
    @Override
    public void println(long x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
        
    @Override
    public void println(Object x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
        
    @Override
    public void println(String x) {
        this.stream1.println(x);
        this.stream2.println(x);
    }
}
