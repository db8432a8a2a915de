package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import zero.cli.tasks.utils.ToolsUtils;

/**
 * Reads the bootstrap properties under the config directory of a zero installation.
 */
public class Bootstrap {

    /** Bootstrap file used to configure where to look for the core modules */
    public static final String BOOTSTRAP_PROPERTIES = "bootstrap.properties";
    /**
     * The key whose value names the module group; that name is then used as a key for its hosts.
     */
    public static final String MODULE_GROUP         = "modulegroup";


    /**
     * Returns a base file that contains bootstrap information
     *
     * @param zeroHome path to the zero installation
     * @return bootstrap file
     */
    public static File getBootstrapFile(File zeroHome) {
        // Resolves to zeroHome/config/bootstrap.properties.
        return ToolsUtils.createFile(zeroHome, CliConstants.CONFIG_DIR, BOOTSTRAP_PROPERTIES);
    }

	/**
	 * Returns the value of a given bootstrap property
	 * from the bootstrap file.
     *
     * @param zeroHome path to the zero installation
     * @param key the name of the property
	 * @return property value
	 * @throws CliException
	 */
	public static String getModuleGroupProperty(File zeroHome, String key) throws CliException, IOException {
		// Stays null when the key is absent from the file.
		String result = null;
		
		// The file is loaded again on every lookup, with no caching.
		File mgPropFile = getBootstrapFile(zeroHome);
		
		// Load the bootstrap properties and look up the requested key
		Properties props = ToolsUtils.getProperties(mgPropFile);
		result           = props.getProperty(key);

		return result;
	}

    /**
     * Returns the module group name
     *
     * @param zeroHome path to the zero installation
     * @return Module group name
     * @throws CliException
     */
    public static String getModuleGroup(File zeroHome) throws CliException, IOException {
        // Returns null when the bootstrap file has no modulegroup entry.
        return getModuleGroupProperty(zeroHome, MODULE_GROUP);
    }

    /**
     * Returns the module group host
     *
     * @param zeroHome path to the zero installation
     * @param moduleGroup module group name
     * @return Module group host
     * @throws CliException
     */
    public static List<String> getModuleGroupHost(File zeroHome, String moduleGroup) throws CliException, IOException {
        // Stays null when the group has no entry, so callers must check before iterating.
        List<String> result = null;

        String value = getModuleGroupProperty(zeroHome, moduleGroup);
        if( value != null ) {
            // Entries are split on commas without trimming, so "a, b" yields "a" and " b".
            String[] parts = value.split(CliConstants.COMMA);
            // The list is fixed in size, so add and remove throw.
            result = Arrays.asList(parts);
        }

        return result;
    }
}
