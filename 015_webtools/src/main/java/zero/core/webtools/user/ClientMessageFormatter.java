package zero.core.webtools.user;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.core.context.GlobalContext;

/**
 * Utility class to format a message based on the message code
 * and appropriate l18n.
 *
 */
 public class ClientMessageFormatter {

    /** globally define the "messages" bundle to use */
    private static final String messages =
        "zero.core.webtools.user.resource.messages";

    /**
     * Get the message associated with the given message key. It returns the
     * default message if no key exists.
     *
     * @param key
     *                the message key
     * @return the message or the default message.
     */
    public static String getMessage(String key) {
        return getMessage(key, null);
    }

    /**
     * Get the message associated with the given message key and replace any
     * variables within the message. It returns the default message if no key
     * exists.
     *
     * @param key
     *                the message key
     * @param args
     *                The replacement variables array
     * @return the message or the default message.
     */
    @SuppressWarnings("unchecked")
    public static String getMessage(String key, Object[] args) {

        /** the bundle */
        ResourceBundle bundle;

        // Any failure resolving the client locale (no "/request/locales" entry, an empty list, a
        // wrong type) falls back to the default-locale bundle.
        try {
            /** determine the client locale */
            List<Map<String, String>> locales =
                (List<Map<String, String>>) GlobalContext.zget("/request/locales");
            // Only the first, preferred locale is used.
            Map<String, String> locale = locales.get(0);
            Locale clientLocale =
                new Locale(locale.get("language"), locale.get("country"));

            bundle = ResourceBundle.getBundle(messages, clientLocale);

        } catch (Exception e) {
            bundle = ResourceBundle.getBundle(messages);
        }

        /** the return message */
        String msg = null;

        try {

            msg = bundle.getString(key);

            // With null args the bundle text is returned raw, so {n} placeholders and quotes stay
            // as written.
            if (args != null) {
                msg = MessageFormat.format(msg, args);
            }

        } catch (MissingResourceException e) {
            // An unknown key is returned as the message itself.
            msg = key;
        }

        return msg;
    }

}
