/*
 * Checks the value stored at a global-context key against a simple-selector pattern that the
 * constructor parses once, and on a match copies the selector's captures into the caller's results
 * map. match reduces the stored value to a string, returning false early for a missing key or an
 * unsupported type. It then hands that string and the parsed pattern to SimpleSelector.match,
 * whose tuple supplies named matches, positional matches, the matched URI and path info. toString
 * describes the condition and also feeds the FINE log messages.
 */
package zero.core.events;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.selector.ResultTuple;
import zero.core.selector.SimpleSelector;
import zero.core.selector.URIPattern;

/**
 * 
 * This condition uses the simpleSelector to test the value of the key in the GlobalContext.
 * The <i>gcKey</i> parameter is the key in the global context. If the property at <code>gcKey</code>
 * is a String, Number or Boolean, or a stored <code>null</code> (as "null"), we convert it to a string
 * form and test it against the <code>pattern</code>; any other value, or a missing key, does not match.
 *  
 */
public class SelectorCondition implements Condition {
    
    private String gcKey;
    private String value;
    private URIPattern pattern;

    // used to define the keys in the results map
    public static final String POSITIONAL_ARGS = "params";
    public static final String MATCHED_URI = "matchedURI";
    public static final String PATH_INFO = "pathInfo";
    
    private static final String CLASS_NAME = SelectorCondition.class.getCanonicalName();
    
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");

    /**
     * Both arguments are required, and the pattern is parsed only here, so each match only reads
     * the context and runs the parsed pattern.
     */
    public SelectorCondition(String gcKey, String value) {
        if (gcKey == null) {
            throw new IllegalArgumentException("Cannot create SelectorCondition with null uri");
        }
        if (value == null) {
            throw new IllegalArgumentException("Cannot create SelectorCondition with null pattern");
        }
        this.gcKey = gcKey;
        this.value = value;
        pattern = SimpleSelector.parse(value);
    }

    public boolean match(Map<String,Object> results) {
        // zget gives null both for a missing key and for a stored null, so zcontains is consulted
        // below to tell the two apart.
        Object storedValue = GlobalContext.zget(gcKey);
        // convert to a string form for the match operation
        String svalue = null;
        if (storedValue instanceof String) {
            svalue = (String) storedValue;
        } else if (storedValue == null) {
            if (!GlobalContext.zcontains(gcKey)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "No value found at "+gcKey+" while evaluating SelectorCondition ("+toString()+")");
                return false;
            } else {
                svalue = "null";
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "Converted stored null value to string \"null\" while evaluating  SelectorCondition ("+toString()+")");
            }
        } else if (storedValue instanceof Number || storedValue instanceof Boolean) {
            // For example an Integer 42 is tested as "42" and Boolean.TRUE as "true".
            svalue = storedValue.toString();
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "Converted stored "+storedValue.getClass().getCanonicalName()+" value to string form while evaluating SelectorCondition ("+toString()+")");
        } else {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "Forced false result on SelectorCondition ("+toString()+") because the stored value at "+gcKey+" is of type "+storedValue.getClass().getCanonicalName());
            return false;
        }
        ResultTuple tuple = SimpleSelector.match(svalue, pattern);
        if (tuple.matches()) {
            // The guard skips building the message text when FINE logging is off.
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "match", "SelectorCondition " + this+ " matched. Result "+tuple);
            }
            // A null results map is allowed, and the caller then gets only the boolean.
            if (results != null) {
                results.putAll(tuple.getNamedMatches());
                // The fixed keys are written after the named matches, so a named capture called
                // params, matchedURI or pathInfo is overwritten.
                results.put(POSITIONAL_ARGS, tuple.getPositionalMatches());
                results.put(MATCHED_URI,tuple.getMatchedURI());
                results.put(PATH_INFO, tuple.getPathInfo());
            }
            return true;
        } 
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return gcKey + " selector_match " + value;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses key and pattern text only, not the parsed pattern, and the constant
        // hashCode agrees with it.
        if (!(o instanceof SelectorCondition)) {
            return false;
        }
        SelectorCondition condition = (SelectorCondition)o;
        if (!safeEquals(gcKey,condition.gcKey)) {
            return false;
        }
        if (!safeEquals(value, condition.value)) {
            return false;
        }
        return true;
    }
    
    boolean safeEquals(Object o1, Object o2) {
        return (o1 ==  null ? o2 == null : o1.equals(o2));
    }

    @Override
    public int hashCode() {
        return SelectorCondition.class.hashCode();
    }

    public String getGcKey() {
        return gcKey;
    }

    public String getValue() {
        return value;
    }

}
