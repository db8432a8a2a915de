package zero.network.internal.channel.framework.impl;

/** Settings of a channel framework. */
public class Config {

	private int poolSize = 1;

	/** @return the number of threads accepting connections on each inbound chain */
	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = Math.max(1, poolSize);
	}
}
