/*
 * Parses a URI template once into an ordered list of tokens, then builds concrete URIs from a
 * parameter map. The constructor splits the template at the first '?'. The path becomes literal
 * pieces and {name} placeholders. The query becomes '&'-separated pieces, which are either literal
 * or name={param} placeholders, and a trailing '?' inside the braces makes a query parameter
 * optional. instantiate first checks that every required name is present. It then asks each token
 * for its text and inserts '?' or '&' before each non-empty query part.
 */
package zero.assemble.flow.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class URITemplate implements Serializable {

    private static final long serialVersionUID = -1114508142414002041L;

    private String template;

    /**
     * Names from query placeholders written as {name?}; no such name is added to
     * requiredParameters.
     */
    private List<String> optionalParameters;

    /**
     * Path placeholder names plus non-optional query placeholder names, in template order.
     * instantiate rejects a map lacking any of them.
     */
    private List<String> requiredParameters;

    /**
     * Tokens in output order: path literals and placeholders, then query tokens.
     */
    private List<TemplateToken> tokens;

    public URITemplate(String template) {
        optionalParameters = new ArrayList<String>();
        requiredParameters = new ArrayList<String>();
        tokens = new ArrayList<TemplateToken>();

        this.template = template;
        String path;
        String query = "";

        // Only the first '?' separates the path from the query, so a '?' inside a path placeholder
        // stays in the path and is rejected by PathToken.
        int queryIndex = template.indexOf('?');
        if (queryIndex >= 0) {
            query = template.substring(queryIndex + 1);
            path = template.substring(0, queryIndex);
        } else {
            path = template;
        }

        int start = 0;
        while (true) {
            // Each pass emits the literal text before the next '{', then the placeholder up to the
            // matching '}'. For "/a/{x}/b", the tokens are "/a/" and x, and the remaining "/b" is
            // added after the loop.
            int end = path.indexOf('{', start);
            if (end < 0) {
                break;
            }

            TemplateToken token = new StringToken(path.substring(start, end));
            tokens.add(token);
            start = end;

            end = path.indexOf('}', end);
            if (end < 0) {
                // A '{' with no later '}' makes the whole template invalid.
                throw new UnsupportedOperationException("Bad URI path \""
                        + path + "\"in the URI template");
            }

            token = new PathToken(path.substring(start + 1, end));
            tokens.add(token);
            requiredParameters.add(token.getParameterName());

            start = end + 1;
        }
      
        // Always adds the trailing literal, even when it is empty. An empty literal contributes
        // nothing to the output.
        tokens.add(new StringToken(path.substring(start)));


        if (query.length() > 0) {
            String[] q = query.split("&");
            for (String queryParameter : q) {
                // Pieces without a brace are copied verbatim, such as "x=1". Pieces with a brace
                // must have the form name={param}.
                if (queryParameter.indexOf('{') >= 0) {
                    TemplateToken token = new QueryParameterToken(queryParameter);
                    tokens.add(token);
                    
                    if (token.isOptional()) {
                        optionalParameters.add(token.getParameterName());
                    } else {
                        requiredParameters.add(token.getParameterName());
                    }
                } else {
                    tokens.add(new QueryStringToken(queryParameter));
                }
            }
        }
    }

    /**
     * @return the optional parameter name list, never returns null
     */
    public List<String> getOptionalParameters() {
        return optionalParameters;
    }

    /**
     * @return the required parameter name list, never returns null
     */
    public List<String> getRequiredParameters() {
        return requiredParameters;
    }

    /**
     * Worked example: for "/u/{id}?s={o?}&x=1" with id "a b" and no o, the result is "/u/a+b?x=1".
     * The id is form-encoded, so the space becomes '+'. The empty optional part is skipped, so
     * "x=1" is the first query part and receives the '?'.
     */
    public String instantiate(Map<String, ?> parameterMap) {
        for (String name : requiredParameters) {
            if (!parameterMap.containsKey(name)) {
                throw new RuntimeException("Missing parameter \"" + name + "\"");
            }
        }
        StringBuilder builder = new StringBuilder();
        boolean firstQuery = true;
        for (TemplateToken token : tokens) {
            String part = token.instantiate(parameterMap);
            // Only non-empty query parts get a separator. Leaving out an optional parameter
            // therefore leaves no dangling '&' or '?'.
            if (part.length() > 0 &&
                    (token instanceof QueryStringToken || token instanceof QueryParameterToken)) {
                if (firstQuery) {
                    builder.append('?');
                    firstQuery = false;
                } else {
                    builder.append('&');
                }
            }
            builder.append(part);
        }
        return builder.toString();
    }


    public String getTemplate() {
        return this.template;
    }

    /**
     * One segment of the parsed template. Each kind either returns fixed text or looks up its
     * parameter and encodes the value.
     */
    private interface TemplateToken {

        /**
         * @return true for optional token, false for others
         */
        boolean isOptional();
        
        /**
         * @return parameter name, null for literal
         */
        String getParameterName();

        String instantiate(Map<String, ?> parameterMap);
    }
    
    private static class StringToken implements TemplateToken, Serializable {
        private static final long serialVersionUID = 3218705477150622330L;

        private String string;
        
        public StringToken(String s) {
            string = s;
        }
        
        @Override
        public String instantiate(Map<String, ?> parameterMap) {
            return string;
        }

        @Override
        public boolean isOptional() {
            return false;
        }

        @Override
        public String getParameterName() {
            return null;
        }

    }

    private static class PathToken implements TemplateToken, Serializable {
        private static final long serialVersionUID = -8404128068729021957L;

        private String paramName;

        public PathToken(String text) {
            // Whitespace around the name is ignored, so "{ id }" binds the parameter "id".
            text = text.trim();

            // Path parameters cannot be optional. A '?' anywhere after the first character rejects
            // the placeholder.
            if (text.lastIndexOf('?') > 0) {
                throw new UnsupportedOperationException(
                        "The parameter \"" + text + "\"in the path of URI template should not be optional ");
            }

            paramName = text;
        }

        @Override
        public String instantiate(Map<String,?> parameterMap) {
            try {
                // The value's toString() is encoded with URLEncoder as UTF-8, so '/' becomes "%2F"
                // and a space becomes '+'.
                return URLEncoder.encode(parameterMap.get(paramName).toString(), "UTF-8");
            }catch (UnsupportedEncodingException ue) {
                return "";
            }
        }

        public boolean isOptional() {
            return false;
        }

        @Override
        public String getParameterName() {
            return paramName;
        }

    }
    
    /**
     * Behaves like a plain literal. Its own type lets instantiate recognise it as a query part and
     * add '?' or '&' before it.
     */
    private static class QueryStringToken extends StringToken {
        private static final long serialVersionUID = -1433791324655541130L;

        public QueryStringToken(String text) {
            super(text);
        }
    }

    private static class QueryParameterToken implements TemplateToken, Serializable {
        private static final long serialVersionUID = -3709867095317992887L;

        /**
         * Query key written before the '='; it is emitted verbatim.
         */
        String name;

        String paramName;
        
        boolean optional;

        public QueryParameterToken(String text) {
            // Requires exactly one '=' with text on both sides, e.g. "sort={order}".
            String[] strs = text.split("=");
            if (strs.length != 2) {
                throw new UnsupportedOperationException("Bad query string parameter \"" + text
                        + "\"in the URI template");
            }

            String paramPart = null;
            if (strs.length == 1) {
                paramPart = strs[0];
            } else {
                name = strs[0];
                paramPart = strs[1];
            }

            // The key must contain no braces, and the value must be exactly one brace-wrapped
            // placeholder.
            if (name.indexOf('{') >= 0 || name.indexOf('}') >= 0
                    || !paramPart.startsWith("{")
                    || !paramPart.endsWith("}")) {
                throw new UnsupportedOperationException("Bad query string parameter \"" + text
                        + "\"in the URI template");
            }
            paramName = paramPart.substring(1, paramPart.length() - 1).trim();

            // "{order?}" yields the parameter "order", marked optional.
            if (paramName.endsWith("?")) {
                paramName = paramName.substring(0, paramName.length() - 1).trim();
                optional = true;
            } else {
                optional = false;
            }

        }
        
        @Override
        public String getParameterName() {
            return paramName;
        }
        
        @Override
        public String instantiate(Map<String,?> parameterMap) {
            // A missing or null value yields an empty string. instantiate then omits the part and
            // its separator.
            Object obj = parameterMap.get(paramName);
            if (obj != null) {
                try {
                    String value = obj.toString();
                    return name + "=" + URLEncoder.encode(value, "UTF-8");
                }catch (UnsupportedEncodingException ue) {
                    return "";
                }
            } else {
                return "";
            }
        }
        
        @Override
        public boolean isOptional() {
            return optional;
        }
    }
}
