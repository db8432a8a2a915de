/*
 * Deletes any stored "/config/exitCode", then starts HTTP handling through a new
 * ChannelFrameworkAdapter.
 */
package zero.core.tasks;

import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.context.GlobalContext;

public class Run 
{
	public void onCliTask()
	{
		GlobalContext.zdelete("/config/exitCode");
		ChannelFrameworkAdapter adapter = new ChannelFrameworkAdapter();
		adapter.onHttp();
	}
}
