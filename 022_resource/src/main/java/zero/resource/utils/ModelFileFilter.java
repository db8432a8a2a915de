/*
 * FileFilter that accepts names ending in .json, except names containing __defaults__. The match
 * is case-sensitive and on the name only: User.JSON is rejected, and a directory named x.json is
 * accepted. Entry and exit are logged at FINER.
 */
package zero.resource.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelFileFilter implements FileFilter {

	private static final String CLASS_NAME = ModelFileFilter.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, Messages.MESSAGES_NAME);

	@Override
	public boolean accept(File pathname) {
		final String METHOD_NAME = "accept"; 
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, pathname);
		}
		
		final boolean result = pathname.getName().endsWith(".json") && !pathname.getName().contains("__defaults__");
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}
}
