/*
 * Tests the string stored at a global-context key against a regular expression compiled once in
 * the constructor. match reads the key afresh on each call, ignores the results map and is false
 * when nothing is stored. Equality compares key and pattern text, and hashCode is one constant per
 * class, which keeps equal instances hash-consistent.
 */
package zero.core.events;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;

public class RegexCondition implements Condition {
    
    private String uri;
    private String value;
    private Pattern pattern;
    
    public RegexCondition(String uri, String value) {
        if (uri == null) {
            throw new RuntimeException("Cannot create RegexCondition with null uri");
        }
        this.uri = uri;
        this.value = value;
        // Pattern.compile throws PatternSyntaxException for a malformed expression, so a bad
        // pattern fails here rather than at match time.
        this.pattern = parse(value);
    }

    public boolean match(Map<String,Object> results) {
        String gcValue = (String) GlobalContext.zget(uri);
        if (gcValue != null) {
            Matcher m = pattern.matcher(gcValue);
            // The whole value must match, so "a.c" accepts "abc" but not "xabc".
            return m.matches();
        }
        return false;
    }

    private Pattern parse(String value) {
        return Pattern.compile(value);
    }

    @Override
    public String toString() {
        return uri + " regexMatch " + value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegexCondition)) {
            return false;
        }
        RegexCondition condition = (RegexCondition)o;
        if (!safeEquals(uri,condition.uri)) {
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
        return RegexCondition.class.hashCode();
    }

}
