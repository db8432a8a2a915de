package zero.core.fileserver;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.views.ErrorPage;

/**
 * Handle request by returning a 301 status code and the
 * same URI but with a trailing "/".  Example:
 * req1:  http://host/app
 * res1:  status: 301  Location: http://host/app/
 * req2:  http://host/app/
 * ...
 */
public class Redirector {
   public void onGET() {
      sendRedirect();
   }

   public void onPUT() {
      sendRedirect();
   }

   public void onPOST() {
      sendRedirect();
   }
   public void onDELETE() {
      sendRedirect();
   }

   private void sendRedirect() {

      String redirectUri = getRedirectUri("/");
      Map<String, Object> headers = new HashMap<String, Object>();
      headers.put("Location", redirectUri);
      // 301 marks the move as permanent, so clients may cache it; only the Location header is
      // supplied and the body argument is null.
      ErrorPage.send(301, headers, null);
   }

   /**
    * Get redirect URI based on the current request's URI, with
    * <code>pathAddition</code> appended to the path (before any query string).
    */
   private static String getRedirectUri(String pathAddition)  {
      String result;
      String uri = (String)GlobalContext.zget("/request/uri");
      int qOffset = uri.indexOf('?');
      if (qOffset == -1) {
         uri += pathAddition;
      }
      else {
         uri = uri.substring(0, qOffset) + pathAddition + uri.substring(qOffset);
      }

      result = (String)GlobalContext.zget("/request/scheme") + "://" +
         (String)GlobalContext.zget("/request/serverName") +
         ":" + ((Integer)GlobalContext.zget("/request/serverPort")).toString() +
         uri;
      return result;
   }
}
