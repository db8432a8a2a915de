/*
 * Receives a callback at each stage of a chain's life cycle, each carrying that chain's ChainData.
 */
package zero.network.vendor.channel.framework;

import zero.network.external.channel.framework.ChainData;

public interface ChainEventListener {
	void chainInitialized(ChainData chainData);
	void chainStarted(ChainData chainData);
	void chainStopped(ChainData chainData);
	void chainDestroyed(ChainData chainData);
	void chainUpdated(ChainData chainData);
}
