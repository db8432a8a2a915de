/*
 * Looks up messages in the "zero.core.resource.messages" bundle, using the locale from the first
 * entry of "/request/locales". If building that locale fails for any reason, the default locale is
 * used instead. Arguments arrive as one string split on "|" and are substituted with
 * MessageFormat. A missing key returns the key itself.
 */
package zero.core.utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import zero.core.context.GlobalContext;

public class MessageFormatter {
	
	private static final String messages = "zero.core.resource.messages";

	public static String getMessage(String key){
		return getMessage(key, null);		
	}
	
	public static String getMessage(String key, String arg) {	
		
		ResourceBundle bundle;
		try {
			List<Map<String, String>> locales = (List<Map<String, String>>) GlobalContext.zget("/request/locales");
			// A missing list or entry throws here, and the catch falls back to the default bundle.
			Map<String, String> locale = locales.get(0); // get the most preferred
			Locale clientLocale = new Locale(locale.get("language"), locale.get("country"));
			bundle = ResourceBundle.getBundle(messages, clientLocale);
		} catch (Exception e) {//just use default locale
			bundle = ResourceBundle.getBundle(messages);
		}
		
		String msg = null;
		try {
			msg = bundle.getString(key);
			
			if (arg != null){
				// For example, arg "a|b" with the pattern "{0} and {1}" gives "a and b".
				// StringTokenizer skips empty tokens, so "a||b" also yields two arguments.
				StringTokenizer st = new StringTokenizer(arg, "|");
				Object[] args = new Object[st.countTokens()];
				int i = 0;
				while (st.hasMoreElements()){
					args[i] = st.nextToken();
					i++;
				}
				
				msg = MessageFormat.format(msg, args);
			}
		} catch (MissingResourceException e){
				// When the key is missing, msg becomes the key itself, and no arguments are
				// substituted.
				msg = key;
		}
		
		return msg;
	}
}
