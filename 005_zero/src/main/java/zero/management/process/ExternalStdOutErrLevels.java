package zero.management.process;

import java.util.logging.Level;

/**
 * Log levels for recording whether a message came from an external processe's std out or std err.
 */
public class ExternalStdOutErrLevels extends Level {

    private static final long serialVersionUID = -7505366469474093731L;

    private static final String STDERR_STRING = "EXTSTDERR";
    private static final String STDOUT_STRING = "EXTSTDOUT";

    // levels set just above FINE
    private static final int STDERR_LEVEL_VALUE = Level.FINE.intValue()+50;
    /**
     * STDOUT sits below STDERR, so a logger threshold between the two passes only stderr lines;
     * both remain below INFO.
     */
    private static final int STDOUT_LEVEL_VALUE = Level.FINE.intValue()+40;

    /** log messages from std err */
    public static final Level STDERR = new ExternalStdOutErrLevels(STDERR_STRING, STDERR_LEVEL_VALUE);
	
	/** log messages from std out */
    public static final Level STDOUT = new ExternalStdOutErrLevels(STDOUT_STRING, STDOUT_LEVEL_VALUE);




    /**
     * Protected so that only this class and subclasses create levels; the two public constants are
     * the intended instances.
     */
    protected ExternalStdOutErrLevels(String name, int value) {
        super(name, value);
    }

    @Override
    public String getLocalizedName() {
        // the name is returned unlocalized, so no resource bundle is needed
        return getName();
    }

}
