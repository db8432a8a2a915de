/*
 * Splits a uri of the form /zone[/path][#value] into a ParsedURI. The zone runs from after the
 * leading slash to the first '/' or '#'. The path lies between that '/' and the '#', and the value
 * path is everything after the first '#'. A uri without '#' leaves the value path null.
 */
package zero.core.context.uri;

public class URIParser {

	public static char SEPARATOR = '/';

	public static char PATH_PARAM_SEPARATOR = '#';

	/**
	 * <pre>
	 * 
	 * /app/class/x#value.style
	 * </pre>
	 */
	public static ParsedURI parse(String uri) {

		if (uri == null) {
			throw new IllegalArgumentException("uri cannot be null");
		}

		if ((uri.length() == 0) || (uri.charAt(0) != SEPARATOR)) {
			throw new IllegalArgumentException(uri + " does not begin with "
					+ SEPARATOR);
		}

		ParsedURI parsedURI = new ParsedURI();
		
		parsedURI.setUri(uri);

		int separatorOffset = uri.indexOf(SEPARATOR, 1);
		// Both searches start at index 1 to skip the leading slash.
		int fragmentOffset = uri.indexOf(PATH_PARAM_SEPARATOR, 1);

		if (separatorOffset == -1 && fragmentOffset == -1) {
			// /zone

			parsedURI.setZone(uri.substring(1));
			parsedURI.setPath("");
		} else if (separatorOffset == -1) {
			// /zone#value
			parsedURI.setZone(uri.substring(1, fragmentOffset));
			parsedURI.setPath("");
			parsedURI.setValuePath(uri.substring(fragmentOffset + 1));
		} else if (fragmentOffset == -1) {
			// /zone/path
			// Don't allow uri to end with path separator
			if (uri.endsWith("/")) {
				throw new IllegalArgumentException(
						"path cannot end with slash:  " + uri);
			}
			parsedURI.setZone(uri.substring(1, separatorOffset));
			parsedURI.setPath(uri.substring(separatorOffset + 1));
		} else if (separatorOffset < fragmentOffset) {
			// /zone/path#value
			// Don't allow for path to end with path separator
			if (uri.charAt(fragmentOffset - 1) == '/') {
				throw new IllegalArgumentException(
						"path cannot end with slash:  " + uri);
			}
			// Traced: "/app/class/x#value.style" gives separatorOffset 4 and fragmentOffset 12, so
			// the zone is "app", the path is "class/x" and the value path is "value.style".
			parsedURI.setZone(uri.substring(1, separatorOffset));
			parsedURI.setPath(uri.substring(separatorOffset + 1, fragmentOffset));
			parsedURI.setValuePath(uri.substring(fragmentOffset + 1));
		} else { // separatorOffset > fragmentOffset
			// /zone#value
			parsedURI.setZone(uri.substring(1, fragmentOffset));
			// A '/' after the '#' belongs to the value: "/app#a/b" gives zone "app", an empty path
			// and value path "a/b".
			parsedURI.setPath("");
			parsedURI.setValuePath(uri.substring(fragmentOffset + 1));
		}

		return parsedURI;
	}

}
