/*
 * Turns text written to a PrintStream into log records. createPrintStream wraps a
 * LoggingOutputStream in an autoflushing PrintStream subclass. Written bytes collect in the
 * buffer, and each flush logs the collected text as one record at the configured level through an
 * anonymous logger, then empties the buffer. Every write, append, flush and close first checks the
 * call stack. The call is dropped if a Handler, LogManager or Logger class or subclass is on the
 * stack, so output produced while logging cannot feed back into the logger.
 */
package zero.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Pipes all output written to System.out or System.err through a Logger.
 *
 * @understands piping a PrintStream into a logger
 */
public class LoggingOutputStream extends ByteArrayOutputStream {
    private static final String CLASS_NAME = LoggingOutputStream.class.getName();

    /**
     * Used only for this class's own diagnostics, with messages from the named resource bundle.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * An anonymous logger's parent is the root logger, so captured text reaches the root handlers.
     */
    private static final Logger outputLogger = Logger.getAnonymousLogger();

    private static final Class<?>[] classesToRefuse =
    {Handler.class, LogManager.class, Logger.class};

    private static final int DEFAULT_BUFFER_SIZE = 256;

    /** The current platform's line separator.  Varies depending on the operation system
     *  this program is deployed on.  Used to detect when a single statemetn
     *  has been terminated via a call to System.out.println. */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The no-argument constructor keeps FINE and leaves the level of outputLogger unchanged.
     */
    private Level loggingLevel = Level.FINE;

    public LoggingOutputStream() {
	super(DEFAULT_BUFFER_SIZE);
    }

    public LoggingOutputStream(Level loggingLevel) {
	super(DEFAULT_BUFFER_SIZE);
	this.loggingLevel = loggingLevel;


	// outputLogger is static, so setting ALL here affects every instance.
	outputLogger.setLevel(Level.ALL);

	if (logger.isLoggable(Level.FINE)) {
	    LogHelper.log(logger,
			  Level.FINE,
			  CLASS_NAME,
			  "LoggingOutputStream",
			  "Initializing LoggingOutputStream with Level=" + loggingLevel);
	}
    }


    @Override
    public void write(byte[] buf, int off, int len) {
	if (isFromALoggingClass()) {
	    return;
	}

	synchronized(this) {
	    super.write(buf, off, len);
	}
    }

    @Override
    public void flush() throws IOException {
	if (isFromALoggingClass()) {
	    return;
	}

	String message = null;

	// Reading and resetting the buffer under the same lock that write uses keeps concurrently
	// written bytes from being lost between toString and reset.
	synchronized(this) {
	    super.flush();
	    message = toString();
	    super.reset();
	}
 
	/*
	 *  Empty source class and method names are passed so that logging
	 *  here does not look up class names, which could cause nested writes.
	 */
 	if (message.length() > 0 && !LINE_SEPARATOR.equals(message)) {
 	    // A flush whose only content is the line separator is not logged. Other text is logged
 	    // with any trailing separator still in place.
 	    outputLogger.logp(loggingLevel, "", "", message);
 	}
    }

    public static PrintStream createPrintStream() {
	return new LoggingSystemRefusedPrintStream(new LoggingOutputStream(), true);
    }


    public static PrintStream createPrintStream(Level loggingLevel) {
	return new LoggingSystemRefusedPrintStream(new LoggingOutputStream(loggingLevel), true);
    }

    /**
     * Walks every class on the current stack. isAssignableFrom also matches subclasses of the
     * refused classes. This runs on every intercepted call.
     */
    private static boolean isFromALoggingClass() {
	boolean result = false;

	StackRetreiver stackRetreiver = new StackRetreiver();

	Class<?> []clazzes = stackRetreiver.getCurrentStack();

	for (Class<?> clazzToRefuse : classesToRefuse) {
	    for (Class<?> aClass : clazzes) {
		if (clazzToRefuse.isAssignableFrom(aClass)) {
		    result = true;
		    break;
		}
	    }

	    if (result)
		break;
	}

	return result;
    }

    
    /**
     * Extends SecurityManager only to reach the protected getClassContext. Creating an instance
     * does not install it as the system security manager.
     */
    private static class StackRetreiver extends SecurityManager {
	Class<?> [] getCurrentStack() {
	    return getClassContext();
	}
    }

    /**
     * Repeats the stack check at the PrintStream level, so print and append calls made from
     * logging classes stop before reaching the buffer.
     */
    private static class LoggingSystemRefusedPrintStream extends PrintStream {
	public LoggingSystemRefusedPrintStream(OutputStream out, boolean autoflush) {
	    super(out, autoflush);
	}

	@Override
	public PrintStream append(char c) {
	    if (isFromALoggingClass()) {
		return this;
	    }

	    return super.append(c);
	}

	@Override
	public PrintStream append(CharSequence csq, int start, int end) {
	    if (isFromALoggingClass()) {
		return this;
	    }

	    return super.append(csq, start, end);
	}

	@Override
	public PrintStream append(CharSequence csq) {
	    if (isFromALoggingClass()) {
		return this;
	    }

	    return super.append(csq);
	}

	@Override
	public void close() {
	    if (isFromALoggingClass()) {
		return;
	    }

	    super.close();
	}

	@Override
	public void flush() {
	    if (isFromALoggingClass()) {
		return;
	    }

	    super.flush();
	}

	@Override
	public void write(byte[] buf, int off, int len) {
	    if (isFromALoggingClass()) {
		return;
	    }

	    super.write(buf, off, len);
	}

	@Override
	public void write(int b) {
	    if (isFromALoggingClass()) {
		return;
	    }

	    super.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
	    if (isFromALoggingClass()) {
		return;
	    }

	    super.write(b);
	}
    }
}
