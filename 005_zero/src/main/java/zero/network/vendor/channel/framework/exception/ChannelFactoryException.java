/*
 * Checked channel-framework error about a channel factory, with a message and an optional cause.
 */
package zero.network.vendor.channel.framework.exception;

public class ChannelFactoryException extends ChannelFrameworkException {
	private static final long serialVersionUID = 1L;

	public ChannelFactoryException(String message) {
		super(message);
	}

	public ChannelFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
