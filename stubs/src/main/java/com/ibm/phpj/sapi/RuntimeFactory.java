/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.sapi;

import com.ibm.phpj.xapi.ConfigurationService;

public class RuntimeFactory {
	/** The engine's defaults: the php.ini on the class path (zero/p8/sapi/php.ini). */
	public static ConfigurationService createConfigurationService() {
		return new ConfigurationService(null);
	}

	/** The defaults overlaid with the settings of the given ini file. */
	public static ConfigurationService createConfigurationService(String iniPath) {
		return new ConfigurationService(iniPath);
	}

	public static RuntimeManager createRuntime(ConfigurationService configuration, boolean threaded) throws SAPIException {
		try {
			RuntimeManager.engine();
		} catch (RuntimeException | LinkageError e) {
			throw new SAPIException(e);
		}
		return new RuntimeManager(configuration);
	}
}
