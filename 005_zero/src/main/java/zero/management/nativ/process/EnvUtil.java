package zero.management.nativ.process;

import java.util.Map;

/** The environment of this process. */
public class EnvUtil {

	/** @return the environment variables of this process, as "NAME=value" entries */
	public String[] getEnvironment() {
		Map<String, String> env = System.getenv();
		String[] result = new String[env.size()];
		int i = 0;
		// Entry order is unspecified; the result fits CreationParams.setEnvironment.
		for (Map.Entry<String, String> e : env.entrySet()) {
			result[i++] = e.getKey() + "=" + e.getValue();
		}
		return result;
	}
}
