/*
 * Base for application channels; it keeps the ChannelData given at construction for subclasses to
 * read.
 */
package zero.network.vendor.channel.base;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.framework.ChannelData;

public abstract class InboundApplicationChannel implements Channel {

	protected ChannelData config;

	public InboundApplicationChannel(ChannelData config) {
		this.config = config;
	}
}
