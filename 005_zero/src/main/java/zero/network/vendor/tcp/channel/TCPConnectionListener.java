package zero.network.vendor.tcp.channel;

/** Told each time a TCP connection is accepted and each time one is closed. */
public interface TCPConnectionListener {
	/**
	 * One increase per accepted connection and one decrease per close, so a count kept from these
	 * calls stays at the number of open connections.
	 */
	void increaseActiveConnections();
	void decreaseActiveConnections();
}
