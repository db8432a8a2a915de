package zero.json.internal;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.converters.JsonStringFilter;

/**
 * Implements the filter interface and delegates to the chain of json string
 * filters configured in the global context.
 * 
 * @see zero.json.converters.JsonStringFilter
 */
public class StringFilterRegistry implements JsonStringFilter {

	private static final String CLASS_NAME = StringFilterRegistry.class
			.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME,
			"zero.kernel.messages");
	private static StringFilterRegistry filterRegistry = null;

	private StringFilterRegistry() {
	}

	/**
	 * Returns the shared filter registry, creating it on first use.
	 */
	public static StringFilterRegistry getInstance() {
		if (null == filterRegistry) {
			filterRegistry = new StringFilterRegistry();
		}

		return filterRegistry;
	}

	/**
	 * Iterates over registered filters. calls decodeString() on each
	 */
	public String decodeString(String jsonString) {
		return processString(jsonString, false);
	}

	/**
	 * Iterates over registered filters. calls encodeString() on each
	 */
	public String encodeString(String value) {
		return processString(value, true);
	}

	/**
	 * Iterate over the json string filter classes listed in the global context,
	 * instantiate each one and call its decode or encode method as desired.
	 * Filters that cannot be loaded or instantiated are logged and skipped.
	 */
	private String processString(String arg, boolean encode) {

		String retString = arg;
		// The filter list is read from the global context on every call, so configuration changes
		// apply to the next string. With none configured, the input comes back unchanged.
		List<String> registeredStringFilters = GlobalContext
				.zget("/config/json/stringFilters",
						Collections.EMPTY_LIST);

		for (String registeredStringFilter : registeredStringFilters) {
			try {
				// Each filter is loaded and instantiated anew for every string through its public
				// no-arg constructor, so it keeps no state between calls.
				Object filterObject = Class.forName(registeredStringFilter)
						.newInstance();
				JsonStringFilter filter = (JsonStringFilter) filterObject;
				// Filters run in list order for both encoding and decoding, each receiving the
				// previous filter's output.
				if (encode) {
					retString = filter.encodeString(retString);
				} else {
					retString = filter.decodeString(retString);
				}

			} catch (ClassNotFoundException cnfe) {
				// A filter that cannot be loaded, instantiated or cast is logged and skipped, and
				// the chain continues with the current string. Exceptions from the filter's own
				// methods are not caught here.
				if (_logger.isLoggable(Level.WARNING)) {
					LogHelper.log(_logger, Level.WARNING, CLASS_NAME,
							"callFilters", "INVALID_CLASS",
							registeredStringFilter, cnfe);
				}
			} catch (ClassCastException cce) {
				if (_logger.isLoggable(Level.WARNING)) {
					LogHelper.log(_logger, Level.WARNING, CLASS_NAME,
							"callFilters", "INCORRECT_INTERFACE",
							registeredStringFilter, cce);
				}
			} catch (IllegalAccessException iae) {
				if (_logger.isLoggable(Level.WARNING)) {
					LogHelper.log(_logger, Level.WARNING, CLASS_NAME,
							"callFilters", "ILLEGAL_ACCESS_TO_METHOD",
							registeredStringFilter, iae);
				}
			} catch (InstantiationException ie) {
				if (_logger.isLoggable(Level.WARNING)) {
					LogHelper.log(_logger, Level.WARNING, CLASS_NAME,
							"callFilters", "INSTANCE_FAILED",
							registeredStringFilter, ie);
				}
			}
		}

		return retString;
	}

}
