package zero.core.security;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals.URITransition;

/**
 * Static helpers that add the per-user CSRF token to links and forms, but only for targets that
 * classifyURI keeps inside this application.
 */
public class CSRFProtector {
    private static final String CLASS_NAME = CSRFProtector.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");

    /**
     * Returns CSRF protection form field.
     * @param uri The raw URI string.
     * @return CSRF protection form field.
     */
    public static String getProtectionFormField(String uri) {
        URI javaURI;
        try {
            javaURI = new URI(uri);
        } catch (URISyntaxException e) {
            // A malformed URI is rethrown unchecked, so callers get no checked exception to
            // handle.
            throw new RuntimeException("Invalid URI passed to getProtectionFormField()", e);
        }
        
        return getProtectionFormField(javaURI);
    }

    /**
     * Returns CSRF protection form field.
     * @param uri The URI being authorized at the declare time.
     * @return CSRF protection form field.
     */
    public static final String getProtectionFormField(URI uri) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getProtectionFormField", uri);
        }
        
        String formField = "";
        
        // Build the hidden form field holding the token, if the URI needs protection
        String authenticator = CSRFProtectorInternals.getAuthenticator(uri);
        if (authenticator != null) {
            // The field name matches TOKEN_PARAM_NAME, which validateToken reads from request
            // parameters. The token is inserted without HTML escaping.
            formField = "<input type='hidden' name='Pzcsrf' value='" + authenticator + "'>";
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getProtectionFormField", formField);
        }
        return formField;
    }

    /**
     * Returns CSRF protected URI.
     * @param uri The raw URI string.
     * @return CSRF protected URI.
     */
    public static String getProtectedUri(String uri) {
        URI javaURI;
        try {
            javaURI = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI passed to getProtectedUri()", e);
        }
        
        return getProtectedUri(javaURI).toASCIIString();
    }

    /**
     * Returns CSRF protected URI.
     * @param uri The URI being authorized at the declare time.
     * @return CSRF protected URI.
     */
    public static final URI getProtectedUri(URI uri) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getProtectedUri", uri);
        }
        
        URI protectedUri = uri;
        String authenticator = CSRFProtectorInternals.getAuthenticator(uri);
        if (authenticator != null) {
            // Append our own CSRF token to the URI
            // This will override anyone else's CSRF token that users
            // may have inserted (if any)
            Map<String, String> params = new HashMap<String, String>();
            // Existing query parameters are parsed so that any prior Pzcsrf value is replaced
            // rather than duplicated; validateToken ignores the parameter when it appears more
            // than once.
            if (uri.getQuery() != null) {
                String[] oldQueryparams = uri.getQuery().split("&");
                for (int i = 0; i < oldQueryparams.length; i++) {
                    // The limit of 2 keeps any '=' inside a value, so "a=b=c" becomes key "a" and
                    // value "b=c".
                    String[] param = oldQueryparams[i].split("=", 2);
                    switch (param.length) {
                    // param with no value
                    case 1:
                        // A null value marks a bare key such as "flag", which is written back with
                        // no '='.
                        params.put(param[0], null);
                        break;
                    case 2:
                        params.put(param[0], param[1]);
                        break;
                    default:
                        /* ignore */
                    }
                }
            }
    
            params.put(CSRFProtectorInternals.TOKEN_PARAM_NAME, authenticator);
            StringBuilder paramsString = new StringBuilder();
            // HashMap iteration order is unspecified, so the rebuilt query may reorder parameters.
            // Duplicate keys collapse to the last value seen.
            for (Iterator<Map.Entry<String, String>> i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                paramsString.append(key).append(value != null ? '=' + value : "");
    
                if (i.hasNext()) {
                    paramsString.append('&');
                }
            }
    
            try {
                // Only the query is rebuilt; scheme, user info, host, port, path and fragment are
                // passed through unchanged.
                protectedUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), paramsString.toString(), uri.getFragment());
            } catch (URISyntaxException e) {
                // This should never happen since URI has already been created to make the code reach
                // this point
                throw new RuntimeException("Unexpected exception", e);
            }
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getProtectedUri", protectedUri);
        }
        return protectedUri;
    }

    /**
     * Determines if CSRF protection should be included.
     * @param uri The URI being authorized at the current time.
     * @return <code>true</code> if CSRF protection should be included, or <code>false</code> otherwise.
     */
    public static final boolean doIncludeProtection(URI uri) {
        return CSRFProtectorInternals.doIncludeProtection(uri);
    }

    public static final boolean isSecureBASETag(URI baseUri) {
        // Without a scheme in the context, the current request counts as insecure.
        boolean secureSelf = "https".equalsIgnoreCase((String) GlobalContext.zget("/request/scheme",""));
        URITransition transitionType = CSRFProtectorInternals.classifyURI(baseUri, (String) GlobalContext.zget("/request/serverName"), secureSelf);

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "isSecureBASETag", "transitionType " + transitionType);
        }

        // Foreign targets are never accepted. SECURE_TO_INSECURE is accepted only when the token
        // is not secure, so a secure token never leaks to an http base.
        return ((transitionType == URITransition.INSECURE_TO_INSECURE) || (transitionType == URITransition.INSECURE_TO_SECURE)
            || (transitionType == URITransition.SECURE_TO_SECURE) || ((transitionType == URITransition.SECURE_TO_INSECURE) 
            && (boolean) GlobalContext.zget("/user/_csrfTokenIsSecure", true)));
    }
}
