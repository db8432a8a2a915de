package zero.cli.tasks.process;

import java.util.logging.Level;

/**
 * This is a Log Level that allows the output from external processes to be
 * directed off at Levels with meaningfulnames if necessary.
 *
 */
public class ExternalStdOutErrLevels extends java.util.logging.Level{

    private static final long serialVersionUID = -7505366469474093731L;

    private static final String STDERR_STRING = "EXTSTDERR";
    private static final String STDOUT_STRING = "EXTSTDOUT";
    /**
     * Both levels fall between FINE (500) and CONFIG (700): stderr at 550 and stdout at 540, so
     * stderr stays visible at a slightly stricter threshold.
     */
    private static final int STDERR_LEVEL_VALUE = Level.FINE.intValue() + 50;
    private static final int STDOUT_LEVEL_VALUE = Level.FINE.intValue() + 40;

    public final static Level STDERR =
        new ExternalStdOutErrLevels(STDERR_STRING, STDERR_LEVEL_VALUE);
    public final static Level STDOUT =
        new ExternalStdOutErrLevels(STDOUT_STRING, STDOUT_LEVEL_VALUE);

    protected ExternalStdOutErrLevels(String name, int value) {
        super(name, value);
    }

    @Override
    public String getLocalizedName() {
       // Returns the raw name because these custom levels have no localized names.
       return getName();
    }
}
