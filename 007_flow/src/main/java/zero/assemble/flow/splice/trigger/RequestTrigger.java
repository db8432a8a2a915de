/*
 * Trigger that fires when the flow selector held in the global context under
 * "/request/flow/selector" equals the URI given at construction.
 */
package zero.assemble.flow.splice.trigger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.core.context.GlobalContext;

public class RequestTrigger extends Trigger
{
  private static final long serialVersionUID = -2360077916001881167L;
  private String uri = null;

  public RequestTrigger(String httpMethod, String uri)
  {
    // A null uri is normalised here, so the field is never null once constructed.
    this.uri = uri == null ? "" : uri;
  }

  public RequestTrigger(String uri)
  {
    this(null, uri);
  }

  @Override
  public boolean match(FlowContext ctx)
  {
    String selector = (String) GlobalContext.zget("/request/flow/selector", "");

    return (selector != null && uri != null && selector.equals(uri)) || (selector == null && uri == null);
  }

}
