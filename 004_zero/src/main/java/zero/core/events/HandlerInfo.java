/*
 * Holds one handler registration: the handler name, its interpreter, per-registration instance
 * data, and the condition that selects it. EventEngine.register fills these fields and stores the
 * object under the event's handler key. Equality over them lets EventEngine.contains find a
 * registration in a list.
 */
package zero.core.events;

import java.util.Map;

import zero.core.interpreter.Interpreter;

public class HandlerInfo
{

    public String handler;

    public Interpreter interpreter = null;

    public Object interpreterData;

    public Map<String,Object> instanceData;

    public Condition condition;


    public String toString()
    {

        final StringBuilder sb = new StringBuilder();
        sb.append("HandlerInfo - handler: " + this.handler);
        if (this.instanceData != null)
        {
            sb.append(" instance data: ").append(this.instanceData.toString());
        }
        if (this.interpreter != null)
        {
            sb.append(" interpreter: ").append(this.interpreter);
        }
        if (this.condition != null)
        {
            sb.append(" condition: " + condition);
        }
        return sb.toString();

    }

    /**
     * interpreterData is left out, so two registrations that differ only there compare equal; each
     * other field is compared null-safely.
     */
    public boolean equals(Object o)
    {

        if (o instanceof HandlerInfo)
        {

            final HandlerInfo other = (HandlerInfo)o;
            return equals(this.handler, other.handler) &&
                   equals(this.interpreter, other.interpreter) &&
                   equals(this.condition, other.condition) &&
                   equals(this.instanceData, other.instanceData);

        }
        else
        {
            return false;
        }

    }

    private boolean equals(Object o1, Object o2)
    {

        return (o1 == o2) ? true : o1 != null ? o1.equals(o2) : false;

    }

    /**
     * Summing field hashes, with 0 for null, keeps hashCode consistent with equals over the same
     * four fields.
     */
    public int hashCode()
    {

        return (handler == null ? 0 : handler.hashCode()) +
               (interpreter == null ? 0 : interpreter.hashCode()) +
               (condition == null ? 0 : condition.hashCode()) +
               (this.instanceData == null ? 0 : this.instanceData.hashCode());

    }

}
