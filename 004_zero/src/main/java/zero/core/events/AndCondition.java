/*
 * Joins two conditions with logical AND over the same results map. toString renders the pair in
 * spaced parentheses, and equality compares both children in order.
 */
package zero.core.events;

import java.util.Map;

public class AndCondition implements Condition
{

    private Condition left;
    private Condition right;

    /**
     * Null children are rejected, so match and toString never see null.
     */
    public AndCondition(Condition left, Condition right)
    {
        if(left == null || right == null)
        {
            throw new RuntimeException(
                "Cannot create AndCondition with null child condition"
            );
        }
        this.left = left;
        this.right = right;
    }

    public boolean match(Map<String,Object> results)
    {
        // The right side is evaluated only when the left side does not decide the outcome.
        return this.left.match(results) && this.right.match(results);
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // The surrounding spaces keep nested conditions readable, as in " (  ( a AND b )  AND c )
        // ".
        builder.append(" ( ");
        builder.append(this.left.toString());
        builder.append(" AND ");
        builder.append(this.right.toString());
        builder.append(" ) ");
        return builder.toString();
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof AndCondition))
        {
            return false;
        }
        else
        {
            AndCondition other = (AndCondition)o;
            // Operand order counts, so a AND b does not equal b AND a.
            return this.left.equals(other.left) && this.right.equals(other.right);
        }
    }

    public int hashCode()
    {
        // Every AndCondition shares one hash, which stays consistent with equals whatever the
        // children are.
        return AndCondition.class.hashCode();
    }

}
