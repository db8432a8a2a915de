/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.Env;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** php.ini settings: the defaults on the class path (zero/p8/sapi/php.ini), then the given file. */
public class ConfigurationService {
	private static final Logger LOGGER = Logger.getLogger(ConfigurationService.class.getName());
	static final String DEFAULT_INI = "zero/p8/sapi/php.ini";
	/** Settings the runtime itself reads and does not hand on to the engine. */
	private static final String[] OWN = { "session.save_handler", "extension" };

	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final ConfigurationSettings configurationSettings = new ConfigurationSettings();

	public ConfigurationService(String iniPath) {
		try (InputStream in = ConfigurationService.class.getClassLoader().getResourceAsStream(DEFAULT_INI)) {
			if (in != null) load(in);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, DEFAULT_INI, e);
		}
		if (iniPath != null) {
			try (InputStream in = new FileInputStream(iniPath)) {
				load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, iniPath, e);
			}
		}
	}

	private void load(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			line = line.trim();
			int eq = line.indexOf('=');
			// Section headers are skipped, so every setting applies, whereas PHP applies lines
			// under PATH= or HOST= sections only to matching requests.
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("[") || eq < 0) continue;
			String value = line.substring(eq + 1).trim();
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			} else if (value.indexOf(';') >= 0) {
				value = value.substring(0, value.indexOf(';')).trim();
			}
			// A repeated key keeps only its last value, so of several extension lines only the
			// last stays, whereas PHP's own ini reader loads each one.
			settings.put(line.substring(0, eq).trim(), value);
		}
	}

	public ConfigurationSettings getConfigurationSettings() { return configurationSettings; }

	public String getString(String name) { return settings.get(name); }

	public boolean getBoolean(String name) {
		String v = settings.get(name);
		return v != null && (v.equals("1") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"));
	}

	public Integer getIntegerProperty(String section, String name) {
		try {
			return settings.containsKey(name) ? Integer.valueOf(settings.get(name)) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void applyTo(Env env) {
		for (Map.Entry<String, String> e : settings.entrySet()) {
			if (java.util.Arrays.asList(OWN).contains(e.getKey())) continue;
			try {
				env.setIni(e.getKey(), e.getValue());
			} catch (RuntimeException ex) {
				LOGGER.log(Level.FINE, e.getKey(), ex);
			}
		}
	}
}
