/*
 * Contract for handler conditions: match decides selection and may record results.
 */
package zero.core.events;

import java.util.Map;

public interface Condition
{

    public boolean match(Map<String,Object> results);

}
