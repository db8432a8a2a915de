/*
 * Trigger tied to a fixed point in time. It matches once the clock has passed the given Calendar,
 * and while registered it holds a timer in TimerService set for that time. The timer carries the
 * flow's URI, its id and the event name "pick". register stores the timer's handle and cancel uses
 * it, so cancel depends on register having run first.
 */
package zero.assemble.flow.splice.trigger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.timer.TimerHandle;
import zero.assemble.flow.timer.TimerService;

public class TimeoutTrigger extends Trigger
{
  private static final long serialVersionUID = 3588595092210373588L;
  private Calendar timeout;

  private TimerHandle timerHandle;

  public TimeoutTrigger(Calendar timeout)
  {
    super();
    this.timeout = timeout;
  }

  @Override
  public boolean match(FlowContext ctx)
  {
      Calendar now = Calendar.getInstance();
      // This is a strict comparison, so at exactly the timeout instant the result is still false.
      return (now.after(timeout));
  }

  @Override
  public void register(FlowContext ctx)
  {
    super.register(ctx);

    timerHandle = TimerService.instance.createTimer(timeout, getEventData(ctx)).getHandle();

  }

  @Override
  public void cancel(FlowContext ctx)
  {
    super.cancel(ctx);
    // The parent's cancel runs first, and then the pending timer is dropped.
    timerHandle.cancel();
  }

  private Map<String, Object> getEventData(FlowContext ctx)
  {
    Map<String, Object> eventData = new HashMap<String, Object>();
    eventData.put("flowUri", ctx.getFlowUri());
    eventData.put("flowid", ctx.getFlowID());
    eventData.put("eventName", "pick");
    return eventData;
  }

}
