package zero.network.vendor.channel.framework;

import java.util.Map;

/** The configuration of one named channel. */
public interface ChannelData {
	@SuppressWarnings("rawtypes")
	Map getPropertyBag();
	/**
	 * The weight given to this channel's discriminator.
	 */
	int getDiscriminatorWeight();
}
