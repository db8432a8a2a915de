/*
 * Splits a Content-Type or Accept value into a bare media type and a charset, and classifies the
 * media type as XML, JSON or form-encoded so callers can choose a parser or serializer. The
 * constructor does all the parsing through MIMEUtilities. The predicates only read the stored
 * type, and each returns false when no header value was given.
 */
package zero.assemble.flow.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zero.core.connection.utils.MIMEUtilities;

public class MIME {

    /**
     * Matches any application subtype ending in +xml, e.g. application/atom+xml; it is used with
     * String.matches, so the whole type must fit the pattern.
     */
    public final static String APPLICATION_XML_PATTERN = "application/.+\\+xml"; //$NON-NLS-1$

    public final static String APPLICATION_XML = "application/xml"; //$NON-NLS-1$

    public final static String APPLICATION_JSON = "application/json"; //$NON-NLS-1$

    public final static String TEXT_XML = "text/xml"; //$NON-NLS-1$

    private final static String MIME_TYPE_FORM_DATA_SET = "application/x-www-form-urlencoded"; //$NON-NLS-1$

    /**
     * Media types treated as JSON; isJSON needs an exact member match, so a type missing from this
     * set, such as application/ld+json, is not JSON.
     */
    public final static Set<String> JSON_MIME_TYPES = new HashSet<String>();

    static {
        JSON_MIME_TYPES.add(APPLICATION_JSON);
        JSON_MIME_TYPES.add("application/javascript");
        JSON_MIME_TYPES.add("application/ecmascript");
        JSON_MIME_TYPES.add("application/x-javascript");
        JSON_MIME_TYPES.add("text/javascript");
        JSON_MIME_TYPES.add("text/ecmascript");
        JSON_MIME_TYPES.add("text/json");
        JSON_MIME_TYPES.add("text/x-json");
    }

    private String type;

    private String charset;

    /**
     * A null header leaves both fields null, which makes every is* check return false and both
     * getters return null.
     */
    public MIME(String contentType) {
        if (contentType != null) {
            type = MIMEUtilities.getContentType(contentType);
            charset = MIMEUtilities.getCharacterEncoding(contentType, null);
        }
    }

    public boolean isXML() {
        if (type == null) {
            return false;
        }
        if (!(APPLICATION_XML.equals(type) || TEXT_XML.equals(type) || type.matches(APPLICATION_XML_PATTERN))) {
            return false;
        }
        return true;
    }

    public boolean isJSON() {
        if (type != null) {
            return JSON_MIME_TYPES.contains(type);
        } else {
            return false;
        }
    }

    public boolean isFormDataSet() {
        if (type != null) {
            return type.startsWith(MIME_TYPE_FORM_DATA_SET);
        }
        return false;
    }

    /**
     * Splits an Accept list on commas only and parses each piece separately; e.g.
     * "text/xml,application/json" yields two MIME objects, and a null value yields an empty list.
     */
    public static List<MIME> parse(String accept) {
        List<MIME> result = new ArrayList<MIME>();
        if (accept != null) {
            String[] mimeArray = accept.split(","); //$NON-NLS-1$
            for (String mime : mimeArray) {
                result.add(new MIME(mime));
            }
        }
        return result;
    }

    public String getCharset() {
        return charset;
    }

    public String getType() {
        return type;
    }
}
