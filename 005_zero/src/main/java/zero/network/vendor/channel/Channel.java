package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.VirtualConnection;

/**
 * One layer of a chain. The framework asks it for a link per connection and drives its
 * life cycle: init, start, stop, destroy.
 */
public interface Channel {
	/**
	 * Called once for each connection that reaches this channel.
	 */
	ConnectionLink getConnectionLink(VirtualConnection vc);
	Discriminator getDiscriminator();
	@SuppressWarnings("rawtypes")
	Class getDeviceInterface();
	void update(ChannelData config);
	void start();
	/**
	 * millisec is how long open connections get to finish before they are closed.
	 */
	void stop(long millisec);
	void init();
	void destroy();
}
