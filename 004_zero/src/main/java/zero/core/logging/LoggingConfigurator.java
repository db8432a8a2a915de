/*
 * Builds the java.util.logging configuration when an instance is constructed. It loads the
 * properties file named by the static _logProps, overlays settings taken from the static
 * _parsedArgs, writes the result to an in-memory stream and passes it to
 * LogManager.readConfiguration. Both static fields must be set before construction: a null
 * _logProps throws RuntimeException. The steps run in a fixed order, so later overrides win over
 * earlier ones, and handler levels are computed from whatever "handlers" value remains at the end.
 */
package zero.core.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

import zero.core.ParsedArgs;

/**
 * Standard logging configuration.  Initializes the LogManager from the logging
 * properties file and the parsed command line arguments.
 * 
 * @understands providing standard logging configuration
 */
public class LoggingConfigurator
{
	/**
	 *  The system property that, when true, turns off appending for the
	 *  LogHandler and TraceHandler so log files are rotated.
	 */
	public static final String FORCE_LOG_FILE_ROTATION_SYS_PROP = "zero.force.log.rotation";

	public static ParsedArgs _parsedArgs = null;
	public static File _logProps = null;

	/**
	 * Reads the logging properties file, applies the settings given in the parsed
	 * arguments and loads the result into the LogManager.
	 */
	public LoggingConfigurator()
		{
			Properties loggingProperties = loadProperties(_logProps);
			
			// For any task other than "run", the file's handler list is replaced by the console
			// handler, with the trace handler added when a log file was given.
			if (!"run".equals(_parsedArgs.taskname))
			{
				StringBuilder sb = new StringBuilder(ConsoleHandler.class.getCanonicalName());
				
				if (_parsedArgs.logfile != null)
				{
					sb.append(" " + TraceHandler.class.getCanonicalName());
				}	
				loggingProperties.setProperty(
					"handlers", sb.toString());
				loggingProperties.setProperty(
					ConsoleHandler.class.getCanonicalName() + ".formatter", 
					ConsoleFormatter.class.getCanonicalName());
			}
	
			if (_parsedArgs.logfile != null)
			{
				File f = new File(_parsedArgs.logfile);
		
				String absPath = f.getAbsolutePath();
		
				// The pattern is the absolute path of the given file, and a count of 1 keeps the
				// trace output to a single file.
				loggingProperties.setProperty(
						TraceHandler.class.getCanonicalName() + ".pattern", 
						absPath);
					loggingProperties.setProperty(
						TraceHandler.class.getCanonicalName() + ".count", 		
						"1");
			}
					
			if (!_parsedArgs.logprops.isEmpty()) {
				// Each logprops entry overwrites both the file's value and the settings made
				// above, including "handlers".
				Map<String, String> logprops = parseKeyValuePairs(_parsedArgs.logprops);
				
				for (Map.Entry<String, String> logprop : logprops.entrySet()) {
					loggingProperties.setProperty(logprop.getKey(), logprop.getValue());
				}
			}
		
			if (!_parsedArgs.loglevels.isEmpty()) {
				// The search starts at OFF, the highest level value, so the lowest level requested
				// wins. For example, FINE (500) and INFO (800) give FINE.
				Level minimumLevel = Level.OFF;
				
				Map<String, String> loglevels = parseKeyValuePairs(_parsedArgs.loglevels);
				
				for (Map.Entry<String, String> loglevel : loglevels.entrySet()) {
					
					// Level.parse accepts a level name or an integer value, and throws
					// IllegalArgumentException for anything else.
					Level level = Level.parse(loglevel.getValue());
					
					if (level.intValue() < minimumLevel.intValue()) {
						minimumLevel = level;
					}
			
					// A key such as "com.x" is stored as "com.x.level". A key already ending in
					// ".level" is stored unchanged.
					loggingProperties.setProperty(loglevel.getKey().endsWith(".level") ? loglevel.getKey() : loglevel.getKey() + ".level", level.getLocalizedName());
				}

				// Every configured handler is lowered to the minimum requested level, so handlers
				// don't discard records that the loggers now let through.
				String [] handlers = getHandlers(loggingProperties);
				if (handlers != null) {
					for (String handler : handlers) {
						loggingProperties.setProperty(handler + ".level", minimumLevel.getLocalizedName());
					}
				}
			}
					
			// Boolean.parseBoolean returns false for an unset property, so rotation is forced only
			// when the property is "true", in any case.
			if (Boolean.parseBoolean(System.getProperty(FORCE_LOG_FILE_ROTATION_SYS_PROP))) {
				loggingProperties.setProperty("zero.core.logging.LogHandler.append",
							"false");
				loggingProperties.setProperty(TraceHandler.class.getCanonicalName() + ".append",
						"false");
			}
			
			try {
				LogManager.getLogManager().readConfiguration(getAsStream(loggingProperties));
			}
			catch (SecurityException x) {
				throw new RuntimeException(x);
			}
			catch (IOException x) {
				throw new RuntimeException(x);
			}
		}
	/**
	 * Loads the properties file and closes the stream in every path. Read and close errors are
	 * rethrown unchecked.
	 */
	private static Properties loadProperties(File f) {
		
		if (f ==null) {
			throw new RuntimeException();
		}
		FileInputStream is = null;
		
		Properties loggingProperties = new Properties();
		
		try {	
			is = new FileInputStream(f);
			loggingProperties.load(is);
		}
		catch (IOException x) {
			throw new RuntimeException(x);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException x) {
				throw new RuntimeException(x);
			}
		}	
		return loggingProperties;
	}
	
	/**
	 * Returns null when "handlers" is unset, otherwise the names split on single spaces.
	 */
	private static String [] getHandlers(Properties loggingProperties) {
		
		String handlers = loggingProperties.getProperty("handlers");
		
		if (handlers == null) {
			return null;
		}	
		
		return handlers.split(" ");
	}
	
	/**
	 * Each entry needs exactly one "=". "a=b=c" and "ab" are rejected, and a later duplicate key
	 * overwrites an earlier one.
	 */
	private static Map<String, String> parseKeyValuePairs(List<String> kvPairs) {
		Map<String, String> map = new HashMap<String, String>();
		
		for (String kvPair : kvPairs) {

			int index = kvPair.indexOf("=");
			
			if ((index == -1) || (kvPair.indexOf("=", index + 1) != -1)) {
				throw new RuntimeException("Invalid argument:  Expected key=value (" + kvPair + ")");
			}
			
			String key = kvPair.substring(0, index);
			String value = kvPair.substring(index + 1);
			
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Serializes the properties in the format readConfiguration reads.
	 */
	private static InputStream getAsStream(Properties loggingProperties) {
		
		try {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			loggingProperties.store(baos, null);
		
			return new ByteArrayInputStream(baos.toByteArray());
		}
		catch (IOException x) {
			throw new RuntimeException(x);
		}
	}
}
