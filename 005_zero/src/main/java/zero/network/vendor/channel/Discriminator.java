/*
 * Contract for judging a connection against some data with an int result, and for reporting its
 * owning channel, weight and properties.
 */
package zero.network.vendor.channel;

import java.util.Map;

import zero.network.vendor.channel.framework.VirtualConnection;

public interface Discriminator {
	int discriminate(VirtualConnection vc, Object discrimData);
	@SuppressWarnings("rawtypes")
	Class getDiscriminatoryDataType();
	Channel getChannel();
	@SuppressWarnings("rawtypes")
	Map getProperties();
	int getWeight();
	void cleanUpState(VirtualConnection vc);
}
