/*
 * Keeps channel and chain definitions in insertion-ordered maps guarded by this object's monitor,
 * and creates one factory instance per factory class on first use. Starting an inbound chain
 * builds an InboundChain that picks its TCP, SSL, HTTP and application channels by factory type,
 * binds a server socket and runs config.getPoolSize() acceptor threads. Each accepted socket is
 * handed to a lazily built shared worker pool, optionally wrapped in TLS, and served until it
 * ends. Stopping quiesces open links and force-closes them after a grace period; destroy tears
 * down every chain, live channel, factory and the pool.
 */
package zero.network.internal.channel.framework.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import zero.core.logging.LogHelper;
import zero.network.external.channel.framework.ChainData;
import zero.network.external.channel.framework.FlowType;
import zero.network.internal.http.channel.inbound.impl.HttpInboundChannelFactory;
import zero.network.internal.http.channel.inbound.impl.HttpInboundLink;
import zero.network.internal.http.channel.outbound.impl.HttpOutboundLink;
import zero.network.internal.ssl.channel.impl.SSLChannelFactory;
import zero.network.internal.tcp.channel.impl.TCPChannelFactory;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.base.ApplicationChannelFactory;
import zero.network.vendor.channel.framework.ChainEventListener;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.ChannelFactoryData;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.VirtualConnectionFactory;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.ChannelFactoryException;
import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

/**
 * A channel framework over blocking sockets. An inbound chain is TCP [, SSL], HTTP and an
 * application channel: its acceptor threads take connections and a shared pool of
 * setDefaultThreadPool(min, max) threads serves each one through an HttpInboundLink.
 * An outbound chain gives a factory of client connections (getOutboundVCFactory).
 */
public class ChannelFrameworkImpl implements ChannelFramework {

	private static final String CLASS_NAME = ChannelFrameworkImpl.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * InboundChain.start looks up the TCPConnectionListener in the TCP factory's properties under
	 * exactly this key, so callers must store it under the same spelling.
	 */
	private static final String CONNECTION_LISTENER = "conectionListener";

	private final Config config;
	/**
	 * Read only when pool() first builds the executor, so changing them afterwards does not resize
	 * an existing pool.
	 */
	private int minThreads = 1;
	private int maxThreads = 50;
	private ThreadPoolExecutor pool;

	private final Map<Class<?>, Map<String, Object>> factoryProperties = new HashMap<Class<?>, Map<String, Object>>();
	private final Map<Class<?>, Object> factories = new HashMap<Class<?>, Object>();
	private final Map<String, ChannelDef> channels = new LinkedHashMap<String, ChannelDef>();
	private final Map<String, Chain> chains = new LinkedHashMap<String, Chain>();

	public ChannelFrameworkImpl(Config config) {
		this.config = config;
	}

	public synchronized void setDefaultThreadPool(int minThreads, int maxThreads) {
		// Clamped so min is at least 1 and max at least min: (0, -5) gives 1 and 1, (4, 2) gives 4
		// and 4.
		this.minThreads = Math.max(1, minThreads);
		this.maxThreads = Math.max(this.minThreads, maxThreads);
	}

	@SuppressWarnings("rawtypes")
	public synchronized void updateAllChannelFactoryProperties(Class factoryClass, Map<String, Object> properties) throws ChannelFactoryException {
		// Merges rather than replaces: later calls overwrite the same keys and keep earlier keys
		// they do not mention.
		Map<String, Object> props = factoryProperties.get(factoryClass);
		if (props == null) {
			factoryProperties.put(factoryClass, props = new HashMap<String, Object>());
		}
		props.putAll(properties);
	}

	@SuppressWarnings("rawtypes")
	public void addChannel(String name, Class factoryClass, Map<?, ?> properties) throws ChannelException {
		addChannel(name, factoryClass, properties, 1);
	}

	@SuppressWarnings("rawtypes")
	public synchronized void addChannel(String name, Class factoryClass, Map<?, ?> properties, int weight) throws ChannelException {
		// Duplicate names are rejected and definitions are never removed, not even by destroy.
		if (channels.containsKey(name)) {
			throw new ChannelException("channel already defined: " + name);
		}
		channels.put(name, new ChannelDef(factoryClass, properties, weight));
	}

	public synchronized void addChain(String name, FlowType flow, String[] channelNames) throws ChannelException, ChainException {
		if (chains.containsKey(name)) {
			throw new ChainException("chain already defined: " + name);
		}
		// Every name is checked before the chain is stored, so a failed call leaves nothing
		// behind; the kinds of the channels are checked only when an inbound chain starts.
		for (String c : channelNames) {
			if (!channels.containsKey(c)) {
				throw new ChannelException("chain " + name + " names an undefined channel: " + c);
			}
		}
		chains.put(name, new Chain(name, flow, channelNames));
	}

	public synchronized ChainData getChain(String name) {
		return chains.get(name);
	}

	public void startChain(String name) throws ChannelException, ChainException {
		Chain chain;
		synchronized (this) {
			chain = chain(name);
			// A chain already running, or stopping but not yet finished, is left as it is; only a
			// stopped or never-started chain gets a new InboundChain.
			if (chain.running != null && !chain.running.stopped) {
				return;
			}
			if (chain.flow != FlowType.INBOUND) {
				throw new ChainException("only inbound chains can be started: " + name);
			}
			chain.running = new InboundChain(chain);
		}
		// Runs outside the lock because it binds a socket and starts threads; on failure finish
		// closes what was opened and the reset lets a later startChain try again.
		try {
			chain.running.start();
		} catch (Exception e) {
			chain.running.finish();
			chain.running = null;
			throw new ChainException("unable to start chain " + name + ": " + e.getMessage(), e);
		}
		// Listeners are called on a copy and outside the framework lock.
		for (ChainEventListener l : chain.listeners()) {
			l.chainStarted(chain);
		}
	}

	public void stopChain(String name, long millisec) throws ChannelException, ChainException {
		// Reads the volatile field without the lock; an undefined chain throws, a never-started
		// one is a no-op.
		InboundChain running = chain(name).running;
		if (running != null) {
			running.stop(millisec);
		}
	}

	public void destroyChain(String name) throws ChannelException, ChainException {
		Chain chain = chain(name);
		InboundChain running = chain.running;
		if (running == null) {
			return;
		}
		// stop(0) finishes at once, so listeners get chainStopped before chainDestroyed.
		running.stop(0);
		chain.running = null;
		for (ChainEventListener l : chain.listeners()) {
			l.chainDestroyed(chain);
		}
	}

	public synchronized void addChainEventListener(ChainEventListener listener, String chainName) {
		// A listener for an unknown chain name is silently dropped.
		Chain chain = chains.get(chainName);
		if (chain != null) {
			chain.listeners.add(listener);
		}
	}

	/** Each connection of an outbound chain is an HttpOutboundLink, over TLS if the chain has an SSL channel. */
	public VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChannelFrameworkException {
		Chain chain = chain(chainName);
		if (chain.flow != FlowType.OUTBOUND) {
			throw new ChainException("not an outbound chain: " + chainName);
		}
		synchronized (this) {
			// Built once and cached, so TLS settings are read only on the first call; with several
			// SSL channels the last one's context is used.
			if (chain.outbound == null) {
				SSLContext sslContext = null;
				for (String name : chain.channelNames) {
					ChannelDef def = channels.get(name);
					if (SSLChannelFactory.class.isAssignableFrom(def.factoryClass)) {
						try {
							sslContext = ((SSLChannelFactory) factory(def.factoryClass)).createContext(def.properties);
						} catch (Exception e) {
							throw new ChainException("unable to set up TLS for chain " + chainName + ": " + e.getMessage(), e);
						}
					}
				}
				final SSLContext ctx = sslContext;
				// Each connection gets a new link sharing the one context; a null context means
				// plain connections.
				chain.outbound = () -> new HttpOutboundLink(ctx);
			}
			return chain.outbound;
		}
	}

	public void destroy() throws ChannelException, ChainException {
		List<String> names;
		synchronized (this) {
			// Names are copied under the lock so destroyChain, which takes the lock itself, runs
			// without holding it across the chain shutdowns.
			names = new ArrayList<String>(chains.keySet());
		}
		for (String name : names) {
			destroyChain(name);
		}
		synchronized (this) {
			// Definitions stay, only live channels and cached factories go, so chains can be
			// started again and rebuild them lazily.
			for (ChannelDef def : channels.values()) {
				if (def.channel != null) {
					def.channel.destroy();
					def.channel = null;
				}
			}
			for (Object f : factories.values()) {
				if (f instanceof ApplicationChannelFactory) {
					((ApplicationChannelFactory) f).destroy();
				} else if (f instanceof HttpInboundChannelFactory) {
					((HttpInboundChannelFactory) f).destroy();
				}
			}
			factories.clear();
			if (pool != null) {
				// shutdownNow interrupts the worker threads; a later connection builds a new pool.
				pool.shutdownNow();
				pool = null;
			}
		}
	}

	private synchronized Chain chain(String name) throws ChainException {
		Chain chain = chains.get(name);
		if (chain == null) {
			throw new ChainException("no such chain: " + name);
		}
		return chain;
	}

	/**
	 * One instance per class, made through its no-argument constructor; application factories get
	 * init once with an empty ChannelFactoryData before being cached, and reflection failures
	 * reach the caller.
	 */
	private synchronized Object factory(Class<?> c) throws Exception {
		Object f = factories.get(c);
		if (f == null) {
			f = c.getDeclaredConstructor().newInstance();
			if (f instanceof ApplicationChannelFactory) {
				((ApplicationChannelFactory) f).init(new ChannelFactoryData() { });
			}
			factories.put(c, f);
		}
		return f;
	}

	/** The worker pool: grows to maxThreads; when all are busy the acceptor waits for one. */
	private synchronized ThreadPoolExecutor pool() {
		// Built on the first accepted connection with the min and max of that moment; the
		// SynchronousQueue holds no tasks, so once maxThreads are busy execute would reject and
		// the handler instead blocks the acceptor in put until a worker takes the task.
		if (pool == null) {
			final AtomicInteger count = new AtomicInteger();
			pool = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
				// Daemon threads, so workers do not keep the JVM alive.
				Thread t = new Thread(r, "Zero HTTP worker " + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}, (r, executor) -> {
				try {
					// Once shut down no worker would ever take from the queue, so the task is
					// rejected and accept closes the socket.
					if (executor.isShutdown()) {
						throw new RejectedExecutionException("thread pool shut down");
					}
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RejectedExecutionException(e);
				}
			});
		}
		return pool;
	}

	private static class ChannelDef implements ChannelData {
		final Class<?> factoryClass;
		final Map<?, ?> properties;
		final int weight;
		Channel channel;

		ChannelDef(Class<?> factoryClass, Map<?, ?> properties, int weight) {
			this.factoryClass = factoryClass;
			this.properties = properties;
			this.weight = weight;
		}

		@SuppressWarnings("rawtypes")
		public Map getPropertyBag() {
			return properties;
		}

		public int getDiscriminatorWeight() {
			return weight;
		}
	}

	private static class Chain implements ChainData {
		final String name;
		final FlowType flow;
		final String[] channelNames;
		final List<ChainEventListener> listeners = new ArrayList<ChainEventListener>();
		/**
		 * Volatile because stopChain and destroyChain read it without the framework lock.
		 */
		volatile InboundChain running;
		/**
		 * Guarded by the framework lock in getOutboundVCFactory.
		 */
		VirtualConnectionFactory outbound;

		Chain(String name, FlowType flow, String[] channelNames) {
			this.name = name;
			this.flow = flow;
			this.channelNames = channelNames;
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns a copy so callers can call listeners without holding any lock.
		 */
		synchronized List<ChainEventListener> listeners() {
			return new ArrayList<ChainEventListener>(listeners);
		}
	}

	/** A started inbound chain: its listening socket, acceptors and open connections. */
	private class InboundChain {
		private final Chain chain;
		/**
		 * A concurrent set because worker threads add and remove links while stop and finish
		 * iterate over it.
		 */
		private final Set<HttpInboundLink> links = ConcurrentHashMap.newKeySet();
		private final List<Thread> acceptors = new ArrayList<Thread>();
		private ServerSocket serverSocket;
		/**
		 * Chosen by factory type in start; channels of any other type are ignored, and a later
		 * channel of the same type replaces an earlier one.
		 */
		private ChannelDef tcp, ssl, http, app;
		private SSLContext sslContext;
		private TCPConnectionListener listener;
		/**
		 * stopping ends the accept loops and quiesces new links; stopped means finish has run;
		 * both change under this object's monitor.
		 */
		private volatile boolean stopping;
		private volatile boolean stopped;

		InboundChain(Chain chain) {
			this.chain = chain;
		}

		void start() throws Exception {
			for (String name : chain.channelNames) {
				ChannelDef def;
				synchronized (ChannelFrameworkImpl.this) {
					def = channels.get(name);
				}
				if (TCPChannelFactory.class.isAssignableFrom(def.factoryClass)) {
					tcp = def;
				} else if (SSLChannelFactory.class.isAssignableFrom(def.factoryClass)) {
					ssl = def;
				} else if (HttpInboundChannelFactory.class.isAssignableFrom(def.factoryClass)) {
					http = def;
				} else if (ApplicationChannelFactory.class.isAssignableFrom(def.factoryClass)) {
					app = def;
				}
			}
			if (tcp == null || http == null || app == null) {
				throw new ChainException("an inbound chain needs TCP, HTTP and application channels: " + chain.name);
			}
			synchronized (ChannelFrameworkImpl.this) {
				Map<String, Object> tcpFactoryProps = factoryProperties.get(tcp.factoryClass);
				// Null when the TCP factory has no properties or no listener under the key;
				// connections are then not counted.
				listener = tcpFactoryProps == null ? null : (TCPConnectionListener) tcpFactoryProps.get(CONNECTION_LISTENER);
				// The application channel is created and initialised once per definition and kept
				// across restarts until destroy.
				if (app.channel == null) {
					app.channel = ((ApplicationChannelFactory) factory(app.factoryClass)).getChannel(app);
					app.channel.init();
				}
			}
			app.channel.start();
			if (ssl != null) {
				sslContext = ((SSLChannelFactory) factory(ssl.factoryClass)).createContext(ssl.properties);
			}
			// Acceptors start only after binding, so accept never sees a null serverSocket.
			serverSocket = ((TCPChannelFactory) factory(tcp.factoryClass)).bind(tcp.properties);
			for (int i = 0; i < config.getPoolSize(); i++) {
				Thread t = new Thread(this::accept, "Zero " + chain.name + " acceptor " + (i + 1));
				t.setDaemon(true);
				acceptors.add(t);
				t.start();
			}
		}

		private void accept() {
			while (!stopping) {
				final Socket s;
				try {
					s = serverSocket.accept();
				} catch (IOException e) {
					// A close by stop or finish makes accept throw, which ends the thread; other
					// I/O errors are logged and the loop tries again.
					if (stopping || serverSocket.isClosed()) {
						return;
					}
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, "accept", "accept failed on chain " + chain.name, e);
					continue;
				}
				// Every increase is matched by the decrease in closed, reached through serve's
				// finally or the rejection path.
				if (listener != null) {
					listener.increaseActiveConnections();
				}
				try {
					pool().execute(() -> serve(s));
				} catch (RejectedExecutionException e) {
					closed(s, null);
				}
			}
		}

		private void serve(Socket s) {
			HttpInboundLink link = null;
			try {
				s.setTcpNoDelay(true);
				// With SSL the socket is wrapped, but closed still closes the raw socket s.
				Socket c = ssl == null ? s : ((SSLChannelFactory) factory(ssl.factoryClass)).wrap(sslContext, s, ssl.properties);
				link = ((HttpInboundChannelFactory) factory(http.factoryClass)).createLink(c, ssl == null ? "http" : "https", http.properties, app.channel);
				links.add(link);
				// A link added after stop iterated the set would miss that quiesce, so it checks
				// the flag itself after adding.
				if (stopping) {
					link.quiesce();
				}
				link.ready(null);
			} catch (Exception e) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "serve", "connection failed on chain " + chain.name, e);
			} finally {
				closed(s, link);
			}
		}

		private void closed(Socket s, HttpInboundLink link) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
			if (link != null) {
				links.remove(link);
			}
			if (listener != null) {
				listener.decreaseActiveConnections();
			}
			// Wakes the stop thread waiting on this monitor so it rechecks whether any links
			// remain.
			synchronized (this) {
				notifyAll();
			}
		}

		/**
		 * The first call stops accepting and lets idle connections go; the others may finish their
		 * request for up to millisec. Then all are closed and the listeners told chainStopped.
		 */
		void stop(long millisec) {
			boolean first;
			synchronized (this) {
				if (stopped) {
					return;
				}
				// Only the first call closes the socket and quiesces links; a later call with
				// millisec of zero or less can cut the grace period short by finishing at once.
				first = !stopping;
				stopping = true;
			}
			if (first) {
				try {
					if (serverSocket != null) {
						serverSocket.close();
					}
				} catch (IOException e) {
					// no longer listening either way
				}
				for (HttpInboundLink link : links) {
					link.quiesce();
				}
			}
			if (millisec <= 0) {
				finish();
			} else if (first) {
				// For millisec 5000 starting at time 1000, end is 6000; woken at 3000 with links
				// left, it waits another 3000; an interrupt ends the wait early.
				final long end = System.currentTimeMillis() + millisec;
				Thread t = new Thread(() -> {
					synchronized (InboundChain.this) {
						for (long left = millisec; !links.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
							try {
								InboundChain.this.wait(left);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
					finish();
				}, "Zero " + chain.name + " stop");
				t.setDaemon(true);
				t.start();
			}
		}

		void finish() {
			synchronized (this) {
				if (stopped) {
					return;
				}
				// Set under the lock so the stop thread and a destroyChain racing it run the rest
				// only once.
				stopped = stopping = true;
			}
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				// no longer listening either way
			}
			// The acceptors are already leaving because the socket is closed; the interrupt covers
			// any still running.
			for (Thread t : acceptors) {
				t.interrupt();
			}
			for (HttpInboundLink link : links) {
				link.forceClose();
			}
			if (app != null && app.channel != null) {
				app.channel.stop(0);
			}
			// Told only after links are force-closed and the application channel stopped.
			for (ChainEventListener l : chain.listeners()) {
				l.chainStopped(chain);
			}
		}
	}
}
