/*
 * Builds the PHP cookie map from cookies grouped by name. Names in the PHP array form
 * name[key1][key2] become nested HashMaps, with the cookie value at the innermost key, and other
 * names are stored flat. Several cookies sharing a name become a String array of their values, and
 * a single cookie becomes its plain value.
 */
package zero.p8.sapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.cookie.Cookie;

/**
 * <p>Utility class to deal with converting cookies to maps for PHP
 */
public class PHPCookieUtils {
	private static String CLASS_NAME = PHPCookieUtils.class.getCanonicalName();
	
	// Add a logger instance for trace and NLS
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.p8.sapi.messages"); //$NON-NLS-1$

	// Matches a cookie array name such as name[key1][key2]
	private static Pattern cookieArrayPattern = Pattern.compile("([\\p{Alnum}]+)(?:\\[[\\p{Alnum}]+\\])+");
	// Matches the remaining [key]... part of a cookie array name, capturing the next key
	private static Pattern arrayNamePattern = Pattern.compile("\\[([\\p{Alnum}]+)\\].*");

	public static Map<String,Object> convertToMap(Map<String,List<Cookie>> cookies) {
		HashMap<String,Object> map = new HashMap<String,Object>();
		logger.log(Level.FINE, "Cookie Map "+(cookies==null ? null : cookies.keySet())); //$NON-NLS-1$

		if(cookies!=null)
			for(Map.Entry<String, List<Cookie>>cookie:cookies.entrySet()) {
				String cookieName = cookie.getKey();
				Object cookieValue = compressList(cookie.getValue());
				// Only ASCII letters and digits are accepted in the name and the keys, so a name
				// such as a-b[c] fails the match and is stored flat under its full text.
				Matcher m = cookieArrayPattern.matcher(cookieName); 
				if(cookieName.indexOf('[')>0 && m.matches()) {
					logger.fine("Found a cookie array pattern"); //$NON-NLS-1$
					String cookieArrayStr = cookieName;
					Object link;
					Object nextLink= map;
					while(m.matches()) {
						String keyName = m.group(1);
						logger.fine("Got link keyName:"+keyName);
						link = ((Map)nextLink).get(keyName);
						// A plain value already sits at this key, so this cookie is dropped, while
						// maps created for its earlier keys stay in place.
						if(link!=null&&!(link instanceof Map)) {
							logger.fine("Looks like a value is set at this node:" +keyName+ " already. Ignoring value for "+cookieName);
							break;
						}
						if(link==null) {
							link = new HashMap();
							((HashMap)nextLink).put(keyName, link);
						}
						//Continue matching
						cookieArrayStr = cookieArrayStr.substring(m.end(1));
						int nextKey = cookieArrayStr.indexOf('[');
						if(nextKey<0) {
							((HashMap)nextLink).put(keyName, cookieValue);
							break;
						}
						cookieArrayStr = cookieArrayStr.substring(nextKey);
						nextLink = link;
						m = arrayNamePattern.matcher(cookieArrayStr);
					}
				} else
					map.put(cookieName, cookieValue);
			}
		return map;
	}

	/**
	 * Expects a non-empty list, and the array keeps the values in list order.
	 */
	private static Object compressList(List<Cookie>list) {
		if (list.size()>1) {
			String cookieList[] = new String[list.size()];
			int ix=0;
			for(Cookie c:list) {
				logger.log(Level.FINE, "Cookie Name:"+c.getName());

				cookieList[ix++] = c.getValue();
			}
			return cookieList;
		} else
			return list.get(0).getValue();
	}
}
