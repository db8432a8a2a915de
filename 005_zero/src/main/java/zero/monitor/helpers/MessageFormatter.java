/*
 * Looks up a message in the monitor resource bundle for the client's locale and fills in
 * pipe-separated parameters with MessageFormat. It falls back to the default bundle when the
 * locale cannot be used, and to the key itself when the key is unknown.
 */
package zero.monitor.helpers;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import zero.core.context.GlobalContext;

public class MessageFormatter {

   private final static String messages = "zero.management.monitor.resource.messages";

   public static String getMessage(String messagekey) {
      return getMessage(messagekey, null);
   }

   @SuppressWarnings("unchecked")
   public static String getMessage(String messagekey, String replaceParams) {
      ResourceBundle bundle = null;

      try {
         // Uses only the first locale entry. Any failure, such as a missing list, an empty list or
         // a null language, falls back to the default-locale bundle.
         List<Map<String, String>> locales = (List<Map<String, String>>) GlobalContext.zget("/request/locales");
         Map<String, String> locale = locales.get(0);

         Locale clientLocale = new Locale(locale.get("language"), locale.get("country"));

         bundle = ResourceBundle.getBundle(MessageFormatter.messages, clientLocale);
      } catch (Exception e) {
         bundle = ResourceBundle.getBundle(MessageFormatter.messages);
      }

      String msg = null;
      try {
         msg = bundle.getString(messagekey);

         if (null != replaceParams) {
            // Tokens become arguments in order, so "a|b" fills {0} with a and {1} with b. Empty
            // tokens are skipped, so "a||b" yields two arguments.
            StringTokenizer st = new StringTokenizer(replaceParams, "|");

            Object[] args = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreElements()) {
               args[i] = st.nextToken();
               i++;
            }
            msg = MessageFormat.format(msg, args);
         }
      } catch (MissingResourceException e) {
         msg = messagekey;
      }
      return msg;
   }
}
