/*
 * Base class for the managers. It supplies this application's name, the directory that holds it
 * and its sibling applications, and a list of the directories there that Utils.isZeroApp accepts.
 * Both lookups read the global config and fall back to the current working directory.
 */
package zero.management;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.management.appconfig.Application;
import zero.management.utils.Utils;

public class Manager {
	private static final String CLASS_NAME = Manager.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");
	
	/**
	 * Uses /config/name, else the last segment of the canonical working directory, or of the
	 * absolute path if canonicalisation fails; e.g. working dir /apps/shop gives shop.
	 */
	protected static String getSelfName() {
		String selfName = (String) GlobalContext.zget("/config/name");
		
		if (selfName == null) {
			File rootDir = new File(".");
			try {
				rootDir = rootDir.getCanonicalFile();
			} catch (IOException e) {
				rootDir = rootDir.getAbsoluteFile();
			}
			
			selfName = rootDir.getName();
		}
		
		return selfName;
	}
	
	/**
	 * Returns the parent of the canonical /config/root or working directory; e.g. root /apps/shop
	 * gives /apps, where the sibling apps are looked for.
	 */
	protected static File getParentDir(){
		String root = (String) GlobalContext.zget("/config/root");
		
		File rootDir = null;		
		
		if (root != null) {
			rootDir = new File(root);
		}
		else {
			rootDir = new File (".");
		}
		
		try {
			// Canonicalising matters here: new File(".").getParentFile() is null, while the
			// canonical form has a real parent.
			rootDir = rootDir.getCanonicalFile();
		} catch (IOException e) {
			rootDir = rootDir.getAbsoluteFile();
		}
		
		return rootDir.getParentFile();
	}
	
	/**
	 * Throws RuntimeException if dir is not a directory; entries follow listFiles order and hold
	 * whatever getApplication returns, including null.
	 */
	public static Application[] getAllApplications(File dir) {
		
		if (!dir.isDirectory()) {
			throw new RuntimeException(dir + " is not a directory");
		}

		File[] files = dir.listFiles(new ApplicationFilter());
		
		Application[] result = new Application[files.length];
		
		for (int i = 0; i < files.length; i++) {
			Application app = Application.getApplication(files[i]);
			
			result[i] = app;
		}

		return result;
	}
	
	protected static class ApplicationFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (Utils.isZeroApp(pathname)) {
				return true;
			}
			return false;
		}
	}	
}
