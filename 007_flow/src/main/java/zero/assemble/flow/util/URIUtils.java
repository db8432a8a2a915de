/*
 * Percent-encodes URI strings and turns relative flow targets into absolute URIs.
 * generateAbsolutePath handles only targets starting with "./", "../", "/" or "~/" and passes any
 * other target through unchanged. It encodes such a target with encodeURI. Under an http(s)
 * request scheme, it resolves the target against the current flow path, or against the request
 * path when no flow path is set, both read from GlobalContext.
 */
package zero.assemble.flow.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.BitSet;

import zero.core.context.GlobalContext;

public class URIUtils {

    public static String generateAbsolutePath(String target) {
        if (target.startsWith("./") 
                || target.startsWith("../") 
                || target.startsWith("/") 
                || target.startsWith("~/")) {
            String newTarget = encodeURI(target);
            String scheme = (String) GlobalContext.zget("/request/scheme");
            if (scheme != null && scheme.startsWith("http")) {
                // The tilde is dropped, and the remaining "/..." is converted by the core URIUtils
                // helper.
                if (newTarget.startsWith("~/")) {
                    newTarget = zero.core.utils.URIUtils.getRelativeUri(newTarget.substring(1), false);
                }

                String currentPath = (String) GlobalContext.zget("/request/flow/path");
                if (currentPath == null) {
                    String requestPath = (String) GlobalContext.zget("/request/path");
                    currentPath = zero.core.utils.URIUtils.getAbsoluteUri(requestPath, false);
                } else {
                    currentPath = zero.core.utils.URIUtils.getAbsoluteUri(currentPath, false);
                }
                
                return URI.create(currentPath).resolve(newTarget).toString();
            } else {
                // Without an http scheme, the target is only encoded and is not resolved.
                return newTarget;
            }
        }

        return target;
    }

    /*
     * Characters that are copied into an encoded URI unchanged
     */
    private static final BitSet NO_NEED_ENCODING_BIT_SET = new BitSet(256);

    /**
     * Reserved and unreserved URI punctuation that stays literal.
     */
    private static final String UNESCAPED_CHARS = "-_.!~*'();/?:@&=+$,#";

    static {
        /* alpha characters */
        NO_NEED_ENCODING_BIT_SET.set('a', 'z');
        NO_NEED_ENCODING_BIT_SET.set('A', 'Z');

        /* numeric ascii digits */
        NO_NEED_ENCODING_BIT_SET.set('0', '9');

        /* more characters that do not have escape */
        int count = UNESCAPED_CHARS.length();
        for (int i = 0; i < count; i++) {
            NO_NEED_ENCODING_BIT_SET.set(UNESCAPED_CHARS.charAt(i));
        }
        // '%' is kept so that escapes already present in the input are not encoded a second time.
        NO_NEED_ENCODING_BIT_SET.set('%');
    }

    /**
     * Returns null for null input. Characters outside the bit set are collected into runs, and
     * each run is encoded in one URLEncoder call as UTF-8, so a surrogate pair is always encoded
     * together.
     */
    public static String encodeURI(String uri) {
        String result = null;
        if (uri != null) {
            StringBuilder buf = new StringBuilder();
            StringBuilder chBuf = new StringBuilder();
            try {
                for (int i = 0; i < uri.length(); i++) {
                    char ch = uri.charAt(i);
                    if (NO_NEED_ENCODING_BIT_SET.get(ch) || ch == ' ') {
                        if (chBuf.length() > 0) {
                            buf.append(URLEncoder.encode(chBuf.toString(), "UTF-8"));
                            chBuf = new StringBuilder();
                        }
                        // A space becomes "%20", not the '+' that URLEncoder would produce.
                        if (ch == ' ') {
                            buf.append("%20");
                        } else {
                            buf.append(ch);
                        }
                    } else {
                        chBuf.append(ch);
                    }
                    
                }
                // Flushes any run still pending at the end of the string.
                if (chBuf.length() > 0) {
                    buf.append(URLEncoder.encode(chBuf.toString(), "UTF-8"));
                }
                result = buf.toString();
            }catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }

        return result;
    }

}
