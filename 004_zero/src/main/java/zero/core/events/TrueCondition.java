/*
 * A condition that always matches and leaves the results map untouched; every instance equals
 * every other and shares one class-based hash code.
 */
package zero.core.events;

import java.util.Map;

public class TrueCondition implements Condition {
    
    public TrueCondition() {
        // no internal state
    }
    
    public boolean match(Map<String,Object> results) {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TrueCondition);
    }

    @Override
    public int hashCode() {
        return TrueCondition.class.hashCode();
    }

}
