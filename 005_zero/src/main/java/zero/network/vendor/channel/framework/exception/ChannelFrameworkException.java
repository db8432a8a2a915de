/*
 * Checked base exception of the channel framework; the chain, channel and factory exceptions all
 * extend it.
 */
package zero.network.vendor.channel.framework.exception;

public class ChannelFrameworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public ChannelFrameworkException(String message) {
		super(message);
	}

	public ChannelFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
