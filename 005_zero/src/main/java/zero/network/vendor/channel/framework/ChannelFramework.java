package zero.network.vendor.channel.framework;

import java.util.Map;

import zero.network.external.channel.framework.ChainData;
import zero.network.external.channel.framework.FlowType;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChainGroupException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.ChannelFactoryException;
import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;

/**
 * Holds channel factories, named channels and named chains of channels, and starts and stops
 * the chains.
 */
public interface ChannelFramework {
	void setDefaultThreadPool(int minThreads, int maxThreads);

	@SuppressWarnings("rawtypes")
	void updateAllChannelFactoryProperties(Class factoryClass, Map<String, Object> properties) throws ChannelFactoryException;

	@SuppressWarnings("rawtypes")
	void addChannel(String name, Class factoryClass, Map<?, ?> properties) throws ChannelException;

	@SuppressWarnings("rawtypes")
	void addChannel(String name, Class factoryClass, Map<?, ?> properties, int weight) throws ChannelException;

	/**
	 * channelNames lists the channels the chain is built from, in chain order.
	 */
	void addChain(String name, FlowType flow, String[] channelNames) throws ChannelException, ChainException;

	/** @return the chain of that name, or null */
	ChainData getChain(String name);

	/**
	 * After this the chain takes connections until stopChain.
	 */
	void startChain(String name) throws ChannelException, ChainException;

	/**
	 * Stops accepting new connections. Connections still open get up to millisec to finish, then
	 * are closed; listeners are told chainStopped once that is done. A second call only shortens
	 * the wait.
	 */
	void stopChain(String name, long millisec) throws ChannelException, ChainException;

	void destroyChain(String name) throws ChannelException, ChainException;

	/**
	 * The listener hears only about chainName.
	 */
	void addChainEventListener(ChainEventListener listener, String chainName);

	/**
	 * Connections from this factory go out through the named chain.
	 */
	VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChannelFrameworkException;

	void destroy() throws ChannelException, ChainException, ChainGroupException;
}
