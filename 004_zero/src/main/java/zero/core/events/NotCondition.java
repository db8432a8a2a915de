/*
 * A condition that inverts one child condition. The child is required at construction, and match,
 * equality and the string form all delegate to it.
 */
package zero.core.events;

import java.util.Map;

public class NotCondition implements Condition
{

    private Condition condition;

    public NotCondition(Condition cond)
    {
        if(cond == null)
        {
            throw new RuntimeException(
                "Cannot create NotCondition with null child condition"
            );
        }
        this.condition = cond;
    }

    /**
     * Any results the child writes while being tested remain in the map, even though the outcome
     * is inverted.
     */
    public boolean match(Map<String,Object> results)
    {
        return !(this.condition.match(results));
    }

    public String toString()
    {
        // For an ExistsCondition on x this gives " NOT x EXISTS ", with a space on each side.
        StringBuilder builder = new StringBuilder();
        builder.append(" NOT ");
        builder.append(this.condition.toString());
        builder.append(" ");
        return builder.toString();
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof NotCondition))
        {
            return false;
        }
        else
        {
            Condition otherCondition = ((NotCondition)o).condition;
            return this.condition == null ?
                   otherCondition == null :
                   this.condition.equals(otherCondition);
        }
    }

    public int hashCode()
    {
        // A constant per class is consistent with equals, since equal NotConditions then always
        // hash the same.
        return NotCondition.class.hashCode();
    }

}
