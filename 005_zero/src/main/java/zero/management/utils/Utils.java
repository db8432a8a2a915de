package zero.management.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import zero.core.logging.LogHelper;

/**
 * Some basic static utility methods used by operations
 */
public class Utils {
	private static final String CLASS_NAME = Utils.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.management.rest.resources.messages");

	/**
	 * Resolved against the application root, not the working directory.
	 */
	public static final String RESOLVEDINFO_PROPERTIES = ".zero/private/resolved.properties";
	public static final String CONFIG_FILE_PATH = "config/zero.config";
	public static final String DEPENDENCIES_KEY = "dependencies";
	public static final String ZEROHOME_KEY = "zerohome";
	public static final String ZEROHOME_ENVIRONMENT_KEY = "ZERO_HOME";

	private static final String CORE_PACKAGE = "zero.core";

    /**
     * 
     * Checks to see if the given directory is a ZERO application by determining 
     * if core is a dependency.
     * 
     * @param appHome
     *            A directory to check.
     * @return boolean true indicates the directory is an zero application, false otherwise.
     */
    public static boolean isZeroApp(File appHome) {
        File resolvedInfoFile = new File(appHome, RESOLVEDINFO_PROPERTIES);

        // The cheap file-system checks run first, so resolved.properties is parsed only when it is
        // present.
        if (!appHome.isDirectory()) {      
            return false;
        } else if (!resolvedInfoFile.isFile()) {
            return false;
        }

        boolean result = false;

        // The directory counts as a Zero application only if resolved.properties lists zero.core
        // under dependencies and also maps zero.core to a path.
        File core = Utils.getDependentProjectExpandedDir(appHome, CORE_PACKAGE);

        if (core != null) {              
            result = true;
        }

        return result;
    }

	/**
	 * Figure out Zerohome based on some steps:
	 * Look at the appHome/.zero/private/resolved.properties zerohome if null Look
	 * in the zerohome environment variable
	 * 
	 * @param appHome
	 *            The location of the Zero Application.
	 * @return the zerohome directory, or null if none was found.
	 */
	public static File findZerohomeFromAppHome(File appHome) {
		File result = null;

		Properties resolvedProps = loadResolvedProperties(appHome);

		if (resolvedProps != null && resolvedProps.containsKey(ZEROHOME_KEY)) {
			result = new File(resolvedProps.getProperty(ZEROHOME_KEY));
		}

		// A zerohome holding an "ant" subdirectory is treated as an older CLI, so ZERO_HOME is
		// tried instead. If ZERO_HOME is unset, the old value is kept.
		if (result == null || isZerohomeOldCLI(result)) { // Potentially pointing to an older CLI!
			// Check for the ZERO_HOME environment variable
			LogHelper.log(
					logger,
					Level.FINEST,
					CLASS_NAME,
					"findZerohomeFromAppHome",
					"zerohome not found or points to old CLI - trying to use backup of ZERO_HOME env");
			String zerohomeEnv = System.getenv(ZEROHOME_ENVIRONMENT_KEY);
			if (zerohomeEnv != null) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"fineZerohomeFromAppHome",
						"Found ZERO_HOME with value of " + zerohomeEnv);
				result = new File(zerohomeEnv);
			}
		}
		// The chosen path is returned only if it is an existing directory. A resolved zerohome
		// that is not a directory gives null without trying ZERO_HOME.
		if (result != null && result.isDirectory()) { // Save some time if we don't have a directory
			return result;
		}

		return null;
	}
	
	/**
	 * Checks to see if zerohome is an much older version of the CLI by looking at
	 * it's directory structure
	 * 
	 * @param zerohome
	 *            The zerohome directory to check.
	 * @return true if zerohome contains an "ant" directory.
	 */
	public static boolean isZerohomeOldCLI(File zerohome) {
		File antDir = new File(zerohome, "ant");
		if (antDir.exists() && antDir.isDirectory()) {
			return true;
		}
		return false;
	}

    /**
     * 
     * Will return the base directory for a supporting library of an application.
     * The base directory is the "expanded" library directory and not the libs jar file.
     * 
     * @param appHome
     *            The base directory of an app.
     * @param name
     *            The project name of the dependency to look for.
     * @return File location of the "expanded" version of the dependency jar file.
     */
    public static File getDependentProjectExpandedDir(File appHome, String name) {
        List<Dependency> dependencies = Utils.getDependentProjectList(appHome);

        // If a name is listed twice, the first entry wins.
        for (Dependency dependency : dependencies) {
            if (dependency.getName().equals(name)) {
                return dependency.getExpandedDir();
            }
        }

        if (logger.isLoggable(Level.FINE))
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "getDependentProjectExpandedDir",
                    "Dependency [" + name + "] not found from appHome [" + appHome + "]: returning null");

        return null;
    }

    /**
     * 
     * This will return the list of supporting libraries for a specific Zero application
     * directory. The dependency list is based on the .zero/private/resolved.properties file
     * of the application.
     * 
     * @param appHome
     *            The location of the Zero Application.
     * @return List of Dependency items.
     */
    public static List<Dependency> getDependentProjectList(File appHome) {
        List<Dependency> dependenciesList = new ArrayList<Dependency>();

        Properties resolvedProps = loadResolvedProperties(appHome);

        if (resolvedProps != null) {
            // Expects a comma list such as "dependencies=zero.core,other", with each listed name
            // also present as its own key holding that dependency's expanded directory.
            String dependencies = resolvedProps.getProperty(DEPENDENCIES_KEY, "");

            // StringTokenizer drops empty tokens, so "a,,b" yields a and b. Surrounding spaces are
            // not trimmed, so " b" will not match the key "b".
            StringTokenizer dependenciesTokens = new StringTokenizer(dependencies, ",");

            while (dependenciesTokens.hasMoreTokens()) {
                String dependency = dependenciesTokens.nextToken();
                String directory = resolvedProps.getProperty(dependency);

                // Names without their own key are skipped silently. A missing or unreadable file
                // gives an empty list, never null.
                if (directory != null) {
                    File dir = new File(directory);
                    Dependency dependencyInfo = new Dependency(dependency, dir);
                    dependenciesList.add(dependencyInfo);
                }
            }
        }

        return dependenciesList;
    }


    /**
     * Loads the resolved.properties data
     * 
     * @param appHome
     *            The location of the Zero Application.
     * @return the loaded properties, or null if they could not be loaded.
     */
    public static Properties loadResolvedProperties(File appHome) {
        // Null is returned both when the file is missing (logged as a warning) and when reading
        // fails (logged as severe).
        Properties result = null;
        File resolvedPropsFile = new File(appHome, RESOLVEDINFO_PROPERTIES);

        FileInputStream fis = null;

        if (resolvedPropsFile.exists()) {
            try {
                Properties tempProps = new Properties();

                fis = new FileInputStream(resolvedPropsFile);
                tempProps.load(fis);
                // Assigned only after load completes, so a partly read set of properties is never
                // returned.
                result = tempProps;
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadResolvedProperties",
                        "ERROR_PROCESSING_RESOLVED_PROPERTIES", e, e);
            } finally {
                // Errors while closing are ignored, and properties that were already loaded are
                // still returned.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        } else {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "loadResolvedProperties", "RESOLVEDINFO_FILE_NOT_FOUND",
                    resolvedPropsFile);
        }

        return result;
    }

    /**
     * 
     * Will recurse through a given directory and delete all files and folders that
     * exist including itself.
     * 
     * @param dir
     *            The top of the tree to remove.
     */
    public static void deleteTree(File dir) {
        // Children are removed before their directory, because File.delete does not remove a
        // non-empty directory. Delete results are not checked, and paths that are neither file nor
        // directory are skipped.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File aFile : files) {
                deleteTree(aFile);
            }
            dir.delete();
        } else if (dir.isFile()) {
            dir.delete();
        }
    }

	/**
	 * Will open a connection to the given URL. If that URL uses HTTPS the
	 * connection accepts any certificate and any hostname.
	 * 
	 * @param url
	 *            A valid URL.
	 * 
	 * @return A valid URLConnection
	 * 
	 * @throws IOException
	 *             Thrown when there is an issue opening a connection to the
	 *             host.
	 */
	public static URLConnection openAcceptAllConnection(URL url)
			throws IOException {
		URLConnection result = url.openConnection();

		// In the case of HTTPS we need to create an unsafe connection and
		// override the trust manager
		// using a new X509TrustManager
		if (result instanceof HttpsURLConnection) {
			setHttpsAcceptAll((HttpsURLConnection) result);
		}
		return result;
	}

	private static void setHttpsAcceptAll(HttpsURLConnection conn) {

		// Create a new trust manager that trusts everything
		TrustManager[] acceptAllTrustManager = { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs,
					String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs,
					String authType) {
			}
		} };

		// Add the new trust manager to the connection
		try {
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, acceptAllTrustManager, new SecureRandom());
			conn.setSSLSocketFactory(context.getSocketFactory());
		} catch (Exception ex) {
			throw new RuntimeException(
					"Could not install AcceptAll Trust Manager with HTTP URL");
		}

		// Now we also have to install our hostname verifier
		HostnameVerifier acceptAllHostnameVerifier = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

		conn.setHostnameVerifier(acceptAllHostnameVerifier);
	}
}
