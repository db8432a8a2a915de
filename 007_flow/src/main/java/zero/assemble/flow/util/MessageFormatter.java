/*
 * Looks up message text for the current request. It takes the bundle name from the request view,
 * falling back to the flow's own messages bundle, and the locale from the first entry of the
 * request's locale list.
 */
package zero.assemble.flow.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.core.context.GlobalContext;

public class MessageFormatter {

    private static final String DEFAULT_BUNDLE_NAME = "zero.assemble.flow.resource.messages";

    public static String getMessage(String key) {
        return getMessage(key, (Object[])null);
    }

    public static String getMessage(String key, Object[] args) {
        String bundleName = (String) GlobalContext.zget("/request/view/bundleName",
                DEFAULT_BUNDLE_NAME);
        ResourceBundle bundle;
        // Any failure while reading the request locale, such as a missing or empty locale list,
        // falls back to a lookup with the JVM default locale.
        try {
            List<Map<String, String>> locales = (List<Map<String, String>>) GlobalContext
                    .zget("/request/locales");
            Map<String, String> locale = locales.get(0);
            Locale clientLocale = new Locale(locale.get("language"), locale //$NON-NLS-1$
                    .get("country")); //$NON-NLS-1$
            bundle = ResourceBundle.getBundle(bundleName, clientLocale);
        } catch (Exception e) {
            bundle = ResourceBundle.getBundle(bundleName);
        }
        String msg = null;

        try {
            msg = bundle.getString(key);
            if (args != null) {
                msg = MessageFormat.format(msg, args);
            }
        } catch (MissingResourceException e) {
            // A missing key returns the key itself instead of throwing, so callers still get
            // displayable text.
            msg = key;
        }
        return msg;
    }

}
