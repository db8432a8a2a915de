package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

/** Told when an asynchronous channel operation has completed or failed. */
public interface InterChannelCallback {
	/**
	 * vc is the connection that the operation ran on.
	 */
	void complete(VirtualConnection vc);
	/**
	 * Reports the cause of a failed operation.
	 */
	void error(VirtualConnection vc, Throwable t);
}
