package zero.core.logging;

import java.util.logging.Level;

/**
 * A set of levels to distinguish log messages generated
 * by System.out or System.err.
 *
 * @understands capturing System.out or System.err
 */
public class StdOutErrLevels extends Level {

    private static final long serialVersionUID = -7505366469474093731L;

    private static final String STDERR_STRING = "STDERR";

    private static final String STDOUT_STRING = "STDOUT";

    /**
     * WARNING is 900, so 901 passes a WARNING threshold but not SEVERE (1000).
     */
    private static final int STDERR_LEVEL_VALUE = Level.WARNING.intValue() + 1;

    /**
     * FINE is 500, so 501 passes a FINE threshold but not CONFIG (700).
     */
    private static final int STDOUT_LEVEL_VALUE = Level.FINE.intValue() + 1;

    /** The log level to use when forwarding messages written
     * to stderr to the Java Util Logging infastructure */
    public final static Level STDERR = new StdOutErrLevels(STDERR_STRING,
							   STDERR_LEVEL_VALUE);

    /** The log level to use when forwarding messages written
     * to stdout to the Java Util Logging infastructure */
    public final static Level STDOUT = new StdOutErrLevels(STDOUT_STRING,
							STDOUT_LEVEL_VALUE);

    /**
     * Creates a level.
     *
     * @param name The name of the level
     * @param value The integer value of the level
     */
    protected StdOutErrLevels(String name, int value)
    {
	// No resource bundle is given, so the names are not localized.
	super(name,value);
    }
}
