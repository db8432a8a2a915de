/*
 * Checked channel-framework error about a group of chains, with a message and an optional cause.
 */
package zero.network.vendor.channel.framework.exception;

public class ChainGroupException extends ChannelFrameworkException {
	private static final long serialVersionUID = 1L;

	public ChainGroupException(String message) {
		super(message);
	}

	public ChainGroupException(String message, Throwable cause) {
		super(message, cause);
	}
}
