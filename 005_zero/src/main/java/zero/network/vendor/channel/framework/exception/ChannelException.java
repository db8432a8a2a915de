/*
 * Checked channel-framework error about a channel, with a message and an optional cause.
 */
package zero.network.vendor.channel.framework.exception;

public class ChannelException extends ChannelFrameworkException {
	private static final long serialVersionUID = 1L;

	public ChannelException(String message) {
		super(message);
	}

	public ChannelException(String message, Throwable cause) {
		super(message, cause);
	}
}
