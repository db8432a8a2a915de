package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

/**
 * The per-connection part of a channel. ready() hands the connection to the link; close()
 * ends the link's use of it.
 */
public interface ConnectionLink {
	/** The object through which the layer above talks to this link, e.g. a service context. */
	Object getChannelAccessor();
	/**
	 * The link starts its work on the connection here.
	 */
	void ready(VirtualConnection vc);
	void close(VirtualConnection vc, Exception e);
}
