/*
 * A virtual connection that a client opens with connect and ends with close.
 */
package zero.network.vendor.channel.framework;

public interface OutboundVirtualConnection extends VirtualConnection {
	void connect(Object address) throws Exception;
	Object getChannelAccessor();
	void close(Exception e);
}
