package zero.core.cfadapter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.network.external.channel.framework.FlowType;
import zero.network.internal.channel.framework.impl.ChannelFrameworkImpl;
import zero.network.internal.channel.framework.impl.Config;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChainGroupException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.ChannelFactoryException;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

/**
 * Loads Channel Framework Channels and Chains for Zero's HTTP and Zero handler.
 *
 *
 */
public class ChannelLoader {

	private final static String CLASS_NAME = ChannelLoader.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
	
	//Factory class names
	public static final String TCP_CHANNEL_FACTORY_CLASS = "zero.network.internal.tcp.channel.impl.TCPChannelFactory";
	public static final String SIMPLE_TCP_CHANNEL_FACTORY_CLASS = "zero.network.internal.tcp.channel.impl.SimpleTCPChannelFactory";
	public static final String SSL_CHANNEL_FACTORY_CLASS = "zero.network.internal.ssl.channel.impl.SSLChannelFactory";
	public static final String HTTP_CHANNEL_FACTORY_CLASS = "zero.network.internal.http.channel.inbound.impl.HttpInboundChannelFactory";
	public static final String ZERO_CHANNEL_FACTORY_CLASS = "zero.core.cfadapter.ZeroFactory";

	//factory config properties
	public static final String FACTORY_CONFIG_PROP_CONNECTION_LISTENER = "conectionListener";
	
	//channel config properties
	public static final String CHANNEL_CONFIG_PROP_PORT = "port";
	public static final String CHANNEL_CONFIG_REUSE_ADDRESS = "soReuseAddr";
	public static final String CHANNEL_CONFIG_HOST_NAME = "hostname";
	public static final String CHANNEL_CONFIG_INHERITED_CHANNEL = "inheritedChannel";
	/**
	 * Given to both the HTTP and the HTTPS TCP channel, so address reuse is off for both.
	 */
	public static final String CHANNEL_CONFIG_REUSE_ADDRESS_VALUE = Integer.toString(0); // 0 is false in the channel framework

    public static final String CHANNEL_CONFIG_PROP_KEEP_THREAD = "keepThread";
	public static final String CHANNEL_CONFIG_PROP_PESISTANT_TIMEOUT = "persistTimeout";
	public static final String CHANNEL_CONFIG_PROP_READ_TIMEOUT = "readTimeout";
	
	//channel names
	public static final String TCP_CHANNEL_NAME = "TCP";
	public static final String TCP_SSL_CHANNEL_NAME = "TCP-SSL";
	public static final String SSL_CHANNEL_NAME = "SSL";
	public static final String HTTP_CHANNEL_NAME = "HTTPChannel";
	public static final String ZERO_CHANNEL_NAME = "ZeroChannel";
	
	//chain names
	public static final String HTTP_CHAIN_NAME = "ZeroHTTPCFChain";
	public static final String HTTPS_CHAIN_NAME = "ZeroHTTPSCFChain";
	
	//lock for Channel framework creation. Ensures only one 'Global Context' CF is ever created
	private static final Object lock = new Object();
	
	//config object for setting up the channel framework, modified before creating the channel framework
	protected boolean accessLogEnabled = false; 	// default false disables access logging
	/**
	 * Read once at class load. Any value of the NRR system property, even an empty one, switches
	 * to the simple TCP factory and the keepThread setting.
	 */
	private static final boolean withinNRR = System.getProperty("NRR") != null;
	
	private ZeroHttpRequestHandler requestHandler = null;
	private TCPConnectionListener listener = null;
	/**
	 * A value of 0 means HTTP is off, and the same holds for sslPort below. isHttpEnabled and
	 * isHttpsEnabled test only for a positive port.
	 */
	private int port = 0;
	private String bindAddress = null;
	private int sslPort = 0;
	private String sslBindAddress = null;
	
	/**
	 * These values and the timeouts below are read only inside createChannelFramework. Setting
	 * them after that call has no effect on the framework already built.
	 */
	private int minThreads = 1;
	private int maxThreads = 50;
	/**
	 * Passed to the HTTP channel as decimal strings, as persistTimeout and readTimeout.
	 */
	private int keepAliveTimeout = 4;
	private int readTimeOut = 300;
	
	private Map<String, String> sslSettings = null;
	
	/**
	 * Sets whether an HTTP listening channel is to be set up and used by Zero
	 * Will set up Zero creation of a CF with the port as its endpoint.
	 * To disable this use setHttpDisabled().
	 * @param port the port to use for the HTTP channel.
	 * @exception IllegalArgumentException if port is less than or equal to 0.
	 */
	public void setHttpEnabled(int port) throws IllegalArgumentException{
		// Zero and negative ports are rejected, because 0 is kept to mean disabled.
		if(port > 0)
			this.port = port;
		else
			throw new IllegalArgumentException("port can not be >0 in ChannelLoader");
	}
	
	/**
	 * Sets whether an HTTPS listening channel is to be set up and used by Zero
	 * Will set up Zero creation of a CF with the port as its endpoint.
	 * @param sslPort the port to use for the HTTPS channel.
	 * @param sslSettings the settings used to create the SSL channel
	 * @exception IllegalArgumentException if port is less than or equal to 0, or if sslSettings is null.
	 */
	public void setHttpsEnabled(int sslPort, Map<String, String> sslSettings) throws IllegalArgumentException{
		// HTTPS needs both a port and settings. loadChannels passes sslSettings directly as the
		// SSL channel's config.
		if(sslPort > 0) {
			this.sslPort = sslPort;
			if(sslSettings != null) {
				this.sslSettings = sslSettings;
			} else {
				throw new IllegalArgumentException("sslSettings can not be null in ChannelLoader");
			}
		} else
			throw new IllegalArgumentException("port can not be >0 in ChannelLoader");
	}
	
	/**
	 * Disables the effect of set HTTP port from setHttpEnabled()
	 */
	public void setHttpDisabled() {
		this.port = 0;
	}
	
	/**
	 * Disables the effect of set HTTPS port from setHttpsEnabled()
	 */
	public void setHttpsDisabled() {
		this.sslPort = 0;
		// Cleared together with the port, so a later enable must supply the settings again.
		this.sslSettings = null;
	}
	
	/**
	 * Checks if the user has enabled an HTTP listening channel to be set up using setHttpEnabled(). 
	 * Will only be used by Zero in this fashion if this is returns true.
	 * @return true if setHttpEnabled was called on this instance with a valid port number and setHttpDisabled was not called since.
	 */
	public boolean isHttpEnabled() {
		return (this.port > 0)? true : false;
	}

	/**
	 * Checks if the user has enabled an HTTPS listening channel to be set up using setHttpsEnabled(). 
	 * Will only be used by Zero in this fashion if this is returns true.
	 * @return true if setHttpsEnabled was called on this instance with a valid port number and setHttpsDisabled was not called since.
	 */
	public boolean isHttpsEnabled() {
		return (this.sslPort > 0)? true : false;
	}
	
	/**
	 * @return the http request handler to be used to process requests from a channel framework HTTP channel
	 */
	public ZeroHttpRequestHandler getHttpRequestHandler() {
		return requestHandler;
	}

	/**
	 * Sets the handler to use for processing ZeroHttpRequests that comes from on the HTTP channel
	 * @param requestHandler the handler to use for processing ZeroHttpRequests
	 */
	public void setHttpRequestHandler(ZeroHttpRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}
	
	/**
	 * Sets the address to bind to for the HTTP channel. By default it binds to all addresses.
	 * @param bindAddress the target ip address to bind the http channel to
	 */
	public void setHttpBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}
	
	/**
	 * Returns the desired bind address for the HTTP channel
	 * @return the address to bind to, or null if all addresses are bound
	 */
	public String getHttpBindAddress() {
		return bindAddress;
	}
	
	/**
	 * Sets the address to bind to for the HTTPS channel. By default it binds to all addresses.
	 * @param sslBindAddress the target ip address to bind the https channel to
	 */
	public void setHttpsBindAddress(String sslBindAddress) {
		this.sslBindAddress = sslBindAddress;
	}
	
	/**
	 * Returns the desired bind address for the HTTPS channel
	 * @return the address to bind to, or null if all addresses are bound
	 */
	public String getHttpsBindAddress() {
		return sslBindAddress;
	}
	
	/**
	 * Set the connection listener, which will be notified when a connection is accepted and closed by the underlying CF
	 * @param listener the connection listener, or null for none
	 */
	public void setTCPConnectionListener(TCPConnectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * @return the connection listener, if one was set up before creating a CF
	 */
	public TCPConnectionListener getTCPConnectionListener() {
		return this.listener;
	}
	
	/**
	 * Whether to use the access logging feature of the HTTP channel in the CF. 
	 * @return true if access logging is to be enabled on the HTTP channel, false otherwise
	 */
	public boolean isAccessLogEnabled() {
		return accessLogEnabled;
	}
	
	/**
	 * Set whether to use the access logging feature of the HTTP channel when creating a CF.
	 * Has no effect after channel factory has been created. 
	 * @param accessLogEnabled
	 */
	public void setAccessLogEnabled(boolean accessLogEnabled) {
		this.accessLogEnabled = accessLogEnabled;
	}
	
	/**
	 * Creates a Channel Framework with an HTTP chain on the port set by setHttpEnabled
	 * and/or an HTTPS chain on the port set by setHttpsEnabled, and stores it in the Global Context.
	 * 
	 * @return the created channel framework
	 * @exception RuntimeException if a reference to Channel Framework is already in the Global Context,
	 * or if the factories, channels or chains fail to load
	 */
	public ChannelFramework createChannelFramework() {
		
		// The static lock covers both create and destroy. Across all instances, the check for an
		// existing framework and the store below happen as one step.
		synchronized(lock) {
			
			ChannelFramework framework = null;
			
			//Check for an existing CF stored in Global Context
			framework = (ChannelFramework)GlobalContext.zget("/config/channelFramework");
			// A framework without listening chains was made for outbound connections only
			// (HttpTransportChannelChain, before the server started): it gives way to one that
			// listens, and the outbound chains are added to that one on their next use.
			if(framework != null && (isHttpEnabled() || isHttpsEnabled()) && framework.getChain(HTTP_CHAIN_NAME) == null && framework.getChain(HTTPS_CHAIN_NAME) == null) {
				destroyChannelFramework();
				framework = null;
			}
			// At most one framework lives in the Global Context. Call destroyChannelFramework
			// before creating another.
			if(framework != null) {
				throw new RuntimeException("Can not create CF when one exists in GlobalContext");
			}
			
			//Create the CF with default Config and thread pool
			Config config = new Config();
			config.setPoolSize(1);
			framework = new ChannelFrameworkImpl(config);
			// Uses minThreads and maxThreads as they are at this call.
			framework.setDefaultThreadPool(minThreads, maxThreads);
			
			//create factories, channels and chains
			boolean loaded = false;
			try {
				// Order matters. Factory properties are set before channels of those factories are
				// added, and chains name channels, so chains must come last.
				loadFactories(framework);
				loadChannels(framework);
				loadChains(framework);
				loaded = true;
			} catch (ChannelFactoryException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadChannelFramework", "ERROR_LOADING_CF", e.getMessage(), e);
			} catch (ChannelException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadChannelFramework", "ERROR_LOADING_CF", e.getMessage(), e);
			} catch (ChainException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadChannelFramework", "ERROR_LOADING_CF", e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadChannelFramework", "ERROR_LOADING_CF", e.getMessage(), e);
			}
			
			// After a logged load failure the partly built framework is destroyed and not stored.
			// A RuntimeException from the inherited-channel check also leaves here without
			// storing anything.
			if(!loaded) {
				try {
					framework.destroy();
				} catch (Exception e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadChannelFramework", "ERROR_STOPPING_SERVER", e);
				}
				throw new RuntimeException("Can not load CF in ChannelLoader");
			}
			GlobalContext.zput("/config/channelFramework", framework);
			
			return framework;
		}
	}

	/*
	 * Creates each of the factories to be used by our channels and chains to establish.
	 * Current channels/factories used:
	 * 	HTTP/S - TCPChannelFactory (SimpleTCPChannelFactory within NRR)
	 *  HTTPS - SSLChannelFactory
	 *  Http - HttpInboundChannelFactory
	 *  Zero - ZeroFactory
	 */
	private void loadFactories(ChannelFramework framework) throws ChannelFactoryException, ClassNotFoundException {

		/*
		 * TCPChannelFactory and SSLChannelFactory
		 */
		Map<String, Object> tcpFactoryConfig = new HashMap<String, Object>();
		// The connection listener is passed on only when one was set.
		if(this.getTCPConnectionListener() != null) 
			tcpFactoryConfig.put(FACTORY_CONFIG_PROP_CONNECTION_LISTENER, getTCPConnectionListener());

        // use SimpleTCPChannelFactory when running within NRR
        if (withinNRR) {
                framework.updateAllChannelFactoryProperties(Class.forName(SIMPLE_TCP_CHANNEL_FACTORY_CLASS), tcpFactoryConfig);
        } else {
                framework.updateAllChannelFactoryProperties(Class.forName(TCP_CHANNEL_FACTORY_CLASS), tcpFactoryConfig);
        }		
		// The SSL factory is configured only for HTTPS.
		if(this.isHttpsEnabled()) {
			framework.updateAllChannelFactoryProperties(Class.forName(SSL_CHANNEL_FACTORY_CLASS), new HashMap<String, Object>());
		}
		
		/*
		 * HttpChannelFactory
		 */
		framework.updateAllChannelFactoryProperties(Class.forName(HTTP_CHANNEL_FACTORY_CLASS), new HashMap<String, Object>());
		
		/*
		 * ZeroFactory
		 */
		framework.updateAllChannelFactoryProperties(Class.forName(ZERO_CHANNEL_FACTORY_CLASS), new HashMap<String, Object>());
	}
	
	/*
	 * Creates each of the channels to be used in our chain
	 * Current channels used:
	 *  TCPChannel(referred to as TCP)
	 *  HTTPChannel
	 *  ZeroChannel
	 */
	private void loadChannels(ChannelFramework framework) throws ChannelException, ClassNotFoundException {
		
		/*
		 * HTTP Channel setup
		 * add settings for this server like timeout and access log info, and also
		 * set up our factory which set up our channel
		 */
		Map<String, String> httpMap = new HashMap<String, String>();
		// The HTTP and Zero channels are added whatever the ports are, and both chains share them.
		// Only loadChains decides whether they are used.
		Map<String, Object> zeroMap = new HashMap<String, Object>();

		httpMap.put(CHANNEL_CONFIG_PROP_PESISTANT_TIMEOUT, Integer.toString(keepAliveTimeout));
		httpMap.put(CHANNEL_CONFIG_PROP_READ_TIMEOUT, Integer.toString(readTimeOut));
		
		// access logging
		if(this.accessLogEnabled){
			// The access log is written to a relative path, logs/access-log.
			httpMap.put("loggingDisable", Boolean.FALSE.toString());
			httpMap.put("accessLogFileName", "logs/access-log");
		}
		
        // within NRR, ensure the thread is kept
        if(withinNRR){
        	httpMap.put(CHANNEL_CONFIG_PROP_KEEP_THREAD, Boolean.TRUE.toString());
        }
        
		//set up the HttpChannel
		framework.addChannel(HTTP_CHANNEL_NAME, Class.forName(HTTP_CHANNEL_FACTORY_CLASS), httpMap, 1);
		//Set up the ZeroChannel
		zeroMap.put("channel.framework.adapter", this.getHttpRequestHandler());
		framework.addChannel(ZERO_CHANNEL_NAME, Class.forName(ZERO_CHANNEL_FACTORY_CLASS), zeroMap, 1);
		
		//if the user has set the port with setHttpEnabled then set up an Http Adapter, otherwise we don't include one
		if(this.isHttpEnabled()) {
			Map<String, Object> tcpMap = new HashMap<String, Object>();
			
			tcpMap.put(CHANNEL_CONFIG_PROP_PORT, Integer.toString(this.port));
			tcpMap.put(CHANNEL_CONFIG_REUSE_ADDRESS,CHANNEL_CONFIG_REUSE_ADDRESS_VALUE);
			//set up the TCPChannel
			if (this.getHttpBindAddress() != null) {
				tcpMap.put(CHANNEL_CONFIG_HOST_NAME, this.getHttpBindAddress()); //binds to the specified address instead of all
			}

			// The first inherited channel pairs with the HTTP port, and the second pairs with
			// HTTPS.
			ServerSocketChannel inheritedChannel = this.getDefaultInheritedChannel();
			if (inheritedChannel != null) {
				/*
				 * Validate inherited channel acquired from System.inheritedChannel()
				 * does match configured port.
				 */
				this.checkInheritedChannel(inheritedChannel, this.port, this.getHttpBindAddress());
				// The TCP channel is given the inherited socket itself, stored alongside the
				// string settings.
				tcpMap.put(CHANNEL_CONFIG_INHERITED_CHANNEL, inheritedChannel);
			}

			// see the comment above regarding using SimpleTCPChannelFactory for the NRR environment
	        if (withinNRR) {
	                framework.addChannel(TCP_CHANNEL_NAME, Class.forName(SIMPLE_TCP_CHANNEL_FACTORY_CLASS), tcpMap, 1);
	        } else {
	                framework.addChannel(TCP_CHANNEL_NAME, Class.forName(TCP_CHANNEL_FACTORY_CLASS), tcpMap, 1);
	        }		
        
		}
		//if https enabled, create a channel for the tcp port and one for SSL encryption
		if(this.isHttpsEnabled()) {
			Map<String, Object> tcpMap = new HashMap<String, Object>();
			
			tcpMap.put(CHANNEL_CONFIG_PROP_PORT, Integer.toString(this.sslPort));
			tcpMap.put(CHANNEL_CONFIG_REUSE_ADDRESS,CHANNEL_CONFIG_REUSE_ADDRESS_VALUE);
			//set up the HTTPS TCPChannel
			if (this.getHttpsBindAddress() != null) {
				tcpMap.put(CHANNEL_CONFIG_HOST_NAME, this.getHttpsBindAddress()); //binds to the specified address instead of all
			}

			// Uses the second inherited channel, so the HTTPS socket must be passed second when
			// the JVM is launched.
			ServerSocketChannel inheritedChannel = this.getSecondInheritedChannel();
			if (inheritedChannel != null) {
				/*
				 * Validate the second inherited channel does match configured port.
				 */
				this.checkInheritedChannel(inheritedChannel, this.sslPort, this.getHttpsBindAddress());
				tcpMap.put(CHANNEL_CONFIG_INHERITED_CHANNEL, inheritedChannel);
			}

	        // see the comment above regarding using SimpleTCPChannelFactory for the NRR environment
	        if (withinNRR) {
	                framework.addChannel(TCP_SSL_CHANNEL_NAME, Class.forName(SIMPLE_TCP_CHANNEL_FACTORY_CLASS), tcpMap, 1);
	        } else {
	                framework.addChannel(TCP_SSL_CHANNEL_NAME, Class.forName(TCP_CHANNEL_FACTORY_CLASS), tcpMap, 1);
	        }

			//set up the SSLChannel
			framework.addChannel(SSL_CHANNEL_NAME, Class.forName(SSL_CHANNEL_FACTORY_CLASS), sslSettings, 1);
		}
	}
	
	/*
	 * Creates each of the chains that the channels use to communicate
	 * Current chains used:
	 *  HTTP - Tcp,Http,Zero
	 *  HTTPS - Tcp,SSL,Http,Zero
	 */
	private void loadChains(ChannelFramework framework) throws ChannelException, ChainException {
		if(this.isHttpEnabled()) {
		    // Channels are listed from the network side inward. HTTPS inserts SSL between TCP and
		    // HTTP.
		    framework.addChain(HTTP_CHAIN_NAME, FlowType.INBOUND, new String[]{ChannelLoader.TCP_CHANNEL_NAME, ChannelLoader.HTTP_CHANNEL_NAME, ChannelLoader.ZERO_CHANNEL_NAME});
		}
		if(this.isHttpsEnabled()) {
			framework.addChain(HTTPS_CHAIN_NAME, FlowType.INBOUND, new String[]{ChannelLoader.TCP_SSL_CHANNEL_NAME, ChannelLoader.SSL_CHANNEL_NAME, ChannelLoader.HTTP_CHANNEL_NAME, ChannelLoader.ZERO_CHANNEL_NAME});
		}
	}
	
	/**
	 * Destroys a CF that is stored in Global Context.
	 * After calling this method any CFs stored in the Global Context will be 
	 * non-fuctioning and will need to be recreated to do non-zombie work.  
	 */
	public static void destroyChannelFramework() {
		synchronized(lock) {
			ChannelFramework framework = (ChannelFramework)GlobalContext.zget("/config/channelFramework");
			if(framework != null) {
				try {
					framework.destroy();
				} catch (ChannelException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "destroyGCChannelFramework", "ERROR_STOPPING_SERVER", e);
				} catch (ChainException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "destroyGCChannelFramework", "ERROR_STOPPING_SERVER", e);
				} catch (ChainGroupException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "destroyGCChannelFramework", "ERROR_STOPPING_SERVER", e);
				}
				// Removed even if destroy threw, so a new framework can then be created.
				GlobalContext.zdelete("/config/channelFramework");
			}
		}
	}
	
	
	/**
	 * Verify that the specified inherited channel matches the expected server socket port.
	 */
	private void checkInheritedChannel(ServerSocketChannel inheritedChannel, int aPort, String bindAddress) {
		ServerSocket socket = inheritedChannel.socket();
		
		/*
		 * If the socket is bound, verify that its local port 
		 * matches the expected port. 
		 */
		if (socket.isBound() && 
			socket.getLocalPort() == aPort) {
			return;
		}

		/*
		 * Inherited (or bound) sockets do not match expected
		 * port.
		 */
		RuntimeException ex = new RuntimeException("inherited and configured ports do not match");
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "checkInheritedChannel", "INHERITED_PORT_AND_CONFIGURED_PORT_DO_NOT_MATCH", new Object[] { Integer.toString(aPort), Integer.toString(socket.getLocalPort()) }, ex);
		throw ex;
	}
	
	/**
	 * Retrieve any inherited socket channel.
	 */
	private ServerSocketChannel getDefaultInheritedChannel() {
		ServerSocketChannel result = null;
		try {
			// Returns null when the JVM was not started with an inherited channel.
			Channel aChannel = System.inheritedChannel();
		
			if (aChannel != null) {
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadChannels", "inheritedChannel was set: = " + aChannel);
				// Only a listening ServerSocketChannel is used. Any other kind of inherited
				// channel yields null.
				if (aChannel instanceof ServerSocketChannel) {
					result = (ServerSocketChannel )aChannel;
				}
			}
		} catch (IOException ex) {
			if(logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getDefaultInheritedChannel", "Ignored exception getting inherited channel: " + ex,ex);
		}

		return result;
	}

	
	/**
	 * Retrieve the second inherited socket channel.
	 * 
	 * The selector provider's inheritedChannels method is looked up by
	 * reflection, since it is not part of the standard API.
	 * 
	 * Failure to retrieve an inherited socket channel is not treated
	 * as an error.
	 */
	private ServerSocketChannel getSecondInheritedChannel() {
		ServerSocketChannel result = null;
		SelectorProvider provider = SelectorProvider.provider();

		try {
			// getMethod finds public methods only. A provider without inheritedChannels throws
			// here, and the catch below turns that into null.
			Method inheritedChannelsMethod = provider.getClass().getMethod("inheritedChannels");
			if (inheritedChannelsMethod != null) {
				Channel[] someChannels = (Channel[] )inheritedChannelsMethod.invoke(provider);
				
				/*
				 * The first inherited channel is for stdio.  We skip it.
				 */
				if (someChannels.length >= 2) {
					Channel aChannel = someChannels[1];

					if (aChannel != null) {
						if(logger.isLoggable(Level.FINE))
							LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadChannels", "inheritedChannels entry 2 was set: = " + aChannel);
						if (aChannel instanceof ServerSocketChannel) {
							result = (ServerSocketChannel )aChannel;
						}
					}
				}
			}			
		} catch (Exception ex) {
			if(logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getSecondInheritedChannel", "Ignored exception getting inherited channels (#2): " + ex,ex);
		}

		return result;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	/**
	 * There is no range check, and the value is used only by a later createChannelFramework.
	 */
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}
	
	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}
	
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}
	
	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}
}
