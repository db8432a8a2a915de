/*
 * A ChannelFactoryException for a factory that is not valid, with a message and an optional cause.
 */
package zero.network.vendor.channel.framework.exception;

public class InvalidChannelFactoryException extends ChannelFactoryException {
	private static final long serialVersionUID = 1L;

	public InvalidChannelFactoryException(String message) {
		super(message);
	}

	public InvalidChannelFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
