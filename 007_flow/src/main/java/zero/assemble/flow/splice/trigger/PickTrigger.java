/*
 * Combines several child triggers, each stored under an arbitrary key, into one trigger. register
 * and cancel are passed on to every child, and match succeeds as soon as any child matches,
 * recording that child's key. getTriggers returns the live map, so children added to it take part
 * in later calls.
 */
package zero.assemble.flow.splice.trigger;

import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;

public class PickTrigger extends Trigger
{

  private static final long serialVersionUID = -2357031496102733323L;

  @Override
  public void cancel(FlowContext ctx)
  {
    for (Object key : triggers.keySet())
    {
      Trigger trigger = triggers.get(key);
      trigger.cancel(ctx);
    }
  }

  @Override
  public boolean match(FlowContext ctx)
  {
    for (Object key : triggers.keySet())
    {
      Trigger trigger = triggers.get(key);
      if (trigger.match(ctx))
      {
        // Iteration follows HashMap order, so when several children match, which key gets recorded
        // is not fixed. A false result leaves any previously recorded key in place.
        matchedTriggerName = key;
        return true;
      }
    }
    return false;
  }

  @Override
  public void register(FlowContext ctx)
  {
    for (Object key : triggers.keySet())
    {
      Trigger trigger = triggers.get(key);
      trigger.register(ctx);
    }
  }

  private Map<Object, Trigger> triggers = new HashMap<Object, Trigger>();
  private Object matchedTriggerName;

  public Map<Object, Trigger> getTriggers()
  {
    return triggers;
  }

  public void setTriggers(Map<Object, Trigger> triggers)
  {
    this.triggers = triggers;
  }

  public Object getMatchedTriggerName()
  {
    return matchedTriggerName;
  }

}
