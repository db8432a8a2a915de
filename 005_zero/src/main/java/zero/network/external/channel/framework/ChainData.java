package zero.network.external.channel.framework;

/** A named chain of channels, as passed to chain event listeners. */
public interface ChainData {
	/**
	 * The name the chain was added under.
	 */
	String getName();
}
