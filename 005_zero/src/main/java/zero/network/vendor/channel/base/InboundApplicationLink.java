package zero.network.vendor.channel.base;

import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.framework.VirtualConnection;

/**
 * Base of the application links. The layer below sets itself as the device link before it calls
 * ready(); close() is passed down to it.
 */
public abstract class InboundApplicationLink implements ConnectionLink {

	protected VirtualConnection vc;

	private ConnectionLink deviceLink;

	public void init(VirtualConnection vc) {
		// Stores vc for subclasses; destroyLink and close may be called after this.
		this.vc = vc;
	}

	public ConnectionLink getDeviceLink() {
		return deviceLink;
	}

	public void setDeviceLink(ConnectionLink deviceLink) {
		this.deviceLink = deviceLink;
	}

	/** An application link is the top of its chain: nothing above it needs an accessor. */
	public Object getChannelAccessor() {
		return null;
	}

	public void close(VirtualConnection vc, Exception e) {
		// The device link must have been set, or this throws NullPointerException.
		deviceLink.close(vc, e);
	}

	/** Called by the layer below when the connection is torn down under the link. */
	public void destroy(Exception e) {
		// Does not call close on the device link, because the layer below is already tearing the
		// connection down.
		destroyLink(e);
	}

	protected abstract void destroyLink(Exception e);
}
