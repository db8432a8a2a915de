package zero.core.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;

/**
 * This class provide a Zero handle that is also suitable to be
 * subclassed by other handlers. It is e.g. extended by
 * {@link LogHandler}.
 * 
 * 
 */
public class BaseFileHandler extends FileHandler {

    /**
     * The pattern, limit and count are read from LogManager properties keyed by the given class
     * name, for example "zero.core.logging.LogHandler.pattern".
     */
    public BaseFileHandler(Class<?> clazz) throws SecurityException, IOException {
        super(getPattern(clazz), getLimit(clazz), getCount(clazz));
    }

    private static String getPattern(Class<?> clazz) {
        LogManager manager = LogManager.getLogManager();

        String cname = clazz.getName();

        String pattern = manager.getProperty(cname + ".pattern");
        if (pattern == null) {
            pattern = "%h/java%u.log";
        }

        // if the user didn't specify an absolute path, prepend the
        // handler running directory (-Dzero.root=...), if not available
        // use the launching directory
        File f = new File(pattern);
        // Relative patterns are anchored under zero.root, or under user.dir when that is unset.
        // For example, "logs/x%u.log" becomes "<root>/logs/x%u.log".
        if (!pattern.startsWith("/") && !pattern.startsWith("\\") && !f.isAbsolute()) {
            String root = System.getProperty("zero.root");

            if( root == null )
            {
                root = System.getProperty("user.dir");
                System.err.println( "zero.root" + " is not defined, using " + root );
            }

            pattern = root + "/" + pattern;
        }

        // make directories
        File logFile = new File(pattern);
        File logDir = logFile.getParentFile();
        // The parent directories are created before FileHandler opens the file. The mkdirs result
        // is not checked.
        if (logDir != null) {
            logDir.mkdirs();
        }

        return pattern;
    }

    private static int getLimit(Class<?> clazz) {
        String cname = clazz.getName();
        int limit = getIntProperty(cname + ".limit", 0);
        // Negative limits fall back to 0, which FileHandler treats as unlimited size.
        if (limit < 0) {
            limit = 0;
        }
        return limit;
    }

    private static int getCount(Class<?> clazz) {
        String cname = clazz.getName();
        int count = getIntProperty(cname + ".count", 1);
        // At least one file is required. Zero or negative values become 1.
        if (count <= 0) {
            count = 1;
        }
        return count;
    }

    /**
     * Get an integer LogManager property or a default value.
     */
    protected static int getIntProperty(String name, int defaultValue) {
        LogManager manager = LogManager.getLogManager();
        String val = manager.getProperty(name);
        if (val == null) {
            return defaultValue;
        }
        
        // Both a malformed number and surrounding whitespace are handled: whitespace is trimmed,
        // and a malformed value yields the default.
        try {
            return Integer.parseInt(val.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
