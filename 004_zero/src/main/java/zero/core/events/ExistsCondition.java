/*
 * A condition that matches while a given key exists in the global context. The key is fixed at
 * construction, where null is rejected, and equality compares the key text.
 */
package zero.core.events;

import java.util.Map;

import zero.core.context.GlobalContext;

public class ExistsCondition implements Condition
{

    private String uri;

    public ExistsCondition(String uri)
    {
        if(uri == null)
        {
            throw new RuntimeException(
                "Cannot create ExistsCondition with null uri"
            );
        }

        this.uri = uri;
    }

    /**
     * The results map is left untouched, so a match adds no condition data for the handler.
     */
    public boolean match(Map<String,Object> results)
    {
        return GlobalContext.zcontains(uri);
    }

    public String toString()
    {
        return this.uri + " EXISTS";
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof ExistsCondition))
        {
            return false;
        }
        else
        {
            ExistsCondition condition = (ExistsCondition)o;
            return this.uri == null ?
                   condition.uri == null :
                   this.uri.equals(condition.uri);
        }
    }

    /**
     * Every instance shares one hash, so equal conditions always hash alike, as equals requires.
     */
    public int hashCode()
    {
        return ExistsCondition.class.hashCode();
    }

}
