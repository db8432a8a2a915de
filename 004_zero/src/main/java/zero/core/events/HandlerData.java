/*
 * Pairs a registered handler with the results its condition produced when it matched. dispatch
 * merges conditionData into the handler's event zone, and the one-argument constructor leaves it
 * null so nothing is merged.
 */
package zero.core.events;

import java.util.Map;

public class HandlerData
{

    public HandlerInfo handlerInfo;

    public Map<String,Object> conditionData;


    public HandlerData(HandlerInfo handlerInfo)
    {

        this(handlerInfo, null);

    }

    public HandlerData(HandlerInfo handlerInfo, Map<String,Object> conditionData)
    {

        this.handlerInfo = handlerInfo;
        this.conditionData = conditionData;

    }

    public String toString()
    {

        String s = this.handlerInfo.toString();
        if (this.conditionData != null)
        {
            final StringBuilder sb = new StringBuilder(s);
            sb.append(" condition data: ").append(this.conditionData.toString());
            s = sb.toString();
        }
        return s;

    }

}
