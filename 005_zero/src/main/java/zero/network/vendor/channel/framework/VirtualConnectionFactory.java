/*
 * Makes VirtualConnection objects; ChannelFramework supplies one per outbound chain.
 */
package zero.network.vendor.channel.framework;

public interface VirtualConnectionFactory {
	VirtualConnection createConnection();
}
