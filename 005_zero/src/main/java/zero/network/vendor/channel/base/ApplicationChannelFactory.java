package zero.network.vendor.channel.base;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.ChannelFactoryData;

/**
 * Base of the factories of application channels, the top layer of an inbound chain.
 */
public abstract class ApplicationChannelFactory {

	protected abstract Channel createChannel(ChannelData config);

	@SuppressWarnings("rawtypes")
	public abstract Class[] getDeviceInterface();

	public abstract void init(ChannelFactoryData data);

	public abstract void destroy();

	/** Used by the framework to build the channel for a chain. */
	public Channel getChannel(ChannelData config) {
		// Builds a new channel on every call; nothing is cached.
		return createChannel(config);
	}
}
