package zero.assemble.flow.management.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.core.context.GlobalContext;

/**
 *
 * This class helps format message based on default resource
 * or based on user's language.
 * 
 *
 */
public class MessageFormatter {
    private static final String DEFAULT_BUNDLE_NAME = "zero.assemble.flow.management.resource.messages";  //$NON-NLS-1$

    /**
     * Null arguments.
     * 
     * param {@link String}
     *            Message key.
     * 
     * return The formatted message.
     */
    public static String getMessage(String key) {
        return getMessage(key, null);
    }
    
    /**
     * Format message, using user's locale.
     * 
     * param {@link String}
     *            Message key.
     * param args
     *            Message arguments.
     * 
     * return The format message.
     */
    public static String getMessage(String key, Object[] args) {

        // import bundle
        ResourceBundle bundle;

        // Only the first entry of /request/locales is used. A missing or empty list, a wrong type,
        // or a null language or country all land in the catch and use the default-locale bundle.
        // If the bundle is missing there as well, MissingResourceException escapes.
        try {
            // read client locale; falls back to the default bundle on any failure
            List<Map<String, String>> locales = (List<Map<String, String>>)GlobalContext.zget("/request/locales");
            Map<String, String> locale = locales.get(0);
            Locale clientLocale = new Locale(locale.get("language"), locale.get("country"));
            
            bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE_NAME, clientLocale);
        } catch (Exception e) {
            bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE_NAME);
        }
        
        String msg = null;
        try {
            msg = bundle.getString(key);
            // Without args the text is returned raw, so braces and doubled quotes stay literal.
            // With args, "it''s" becomes "it's".
            if (args != null) {
                msg = MessageFormat.format(msg, args);
            }

        } catch (MissingResourceException e) {
            // An unknown key yields the key itself instead of failing.
            msg = key;
        }
        return msg;
    }
}
