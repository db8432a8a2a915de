/*
 * Keeps a per-thread stack of ConnectionContext objects and serves the /connection zone from
 * whichever context is current on the calling thread. The static pushContext, popContext and
 * createContext methods delegate to a ThreadContextHandler held in a ThreadLocal, which is created
 * lazily on first use. Each context owns its own DefaultZoneHandlerImpl, so get, list, put and
 * delete reach only the current context's data. When no context is pushed, get and list fall back
 * to Context.NO_VALUE or an empty list, while put and delete throw. Contexts made by createContext
 * are remembered so deactivate can run their discard handlers and then drop the thread's handler.
 */
package zero.core.connection.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.Context;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;
import zero.core.logging.LogHelper;

public class ConnectionContextZoneHandler implements ZoneHandler {
	private static final String CLASS_NAME = ConnectionContextZoneHandler.class.getCanonicalName();
	/**
	 * Messages are resolved from the resource bundle named after the Connection class's package
	 * plus ".messages".
	 */
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");
	private static final long serialVersionUID = 433772346374325422L;


	public static final String CONNECTION_ZONE = "/connection";
	public static final String CONFIGURATION = "configuration";
    /**
     * Holds one ThreadContextHandler per thread; it is created by getThreadContextHandler(true)
     * and cleared only in deactivate, so a thread that never deactivates keeps its handler and
     * every context it created.
     */
    private static final ThreadLocal<ThreadContextHandler> threadLocalContext = new ThreadLocal<ThreadContextHandler>();
    
    /**
     * Retrieves a ThreadContextHandler from this threads ThreadLocal variable
     * @param createIfNecessary should one be created if not already available for the Thread
     * @return the ThreadContextHandler which is available, or null
     */
    private static ThreadContextHandler getThreadContextHandler(boolean createIfNecessary) {
        // With createIfNecessary false this returns null for a thread with no handler yet, which
        // isAvailable and deactivate rely on.
        ThreadContextHandler threadContext = threadLocalContext.get();
        if(threadContext==null && createIfNecessary) {
        	threadContext = new ThreadContextHandler();
        	if ( _logger.isLoggable(Level.FINEST) ) LogHelper.log(_logger,Level.FINEST, CLASS_NAME,"getThreadContextHandler", "threadLocalContext:{0} threadContext:{1} thread:{2}", new Object[] { threadLocalContext, threadContext, Thread.currentThread() } );
            threadLocalContext.set(threadContext);
        }
    	return threadContext;
    } 
    
    
    /*
     * static Methods making up the implementation pattern below
     */
    
    
    public static void pushContext(ConnectionContext context) {
    	// Pushing does not register the context for discard; only contexts made by createContext
    	// are discarded on deactivate.
    	getThreadContextHandler(true).pushContext(context);
    }
    public static void popContext(ConnectionContext context) {
    	// On a thread with no handler yet this creates an empty one, so the pop then fails with
    	// one of the exceptions thrown by ThreadContextHandler.popContext.
    	getThreadContextHandler(true).popContext(context);
    }
    public static ConnectionContext createContext( Object owner ) {
    	// The new context is not made current; the caller must push it separately.
    	return getThreadContextHandler(true).createContext(owner);
    }
	
    protected static int getStackSize() {
    	// Counts pushes not yet popped, including the null saved by the first push, so one active
    	// context gives a size of 1.
    	return getThreadContextHandler(true).getStackSize();
    }
    
	
    
	
	/*
	 * Inner Classes making up the implementation pattern
	 */
	
	
    private static class ThreadContextHandler {
    	/**
    	 * Holds the contexts that were current before each push, with null at the bottom when the
    	 * first push happened on an empty handler.
    	 */
    	private final Stack<ConnectionContext> contextStack = new Stack<ConnectionContext>();
    	/**
    	 * Null until the first push, and null again once every push has been popped.
    	 */
    	private ConnectionContext currentContext;
    	/**
    	 * Every context created through this handler; entries are never removed here, and the list
    	 * goes away only when deactivate drops the handler.
    	 */
    	private final List<ConnectionContext> discardList = new ArrayList<ConnectionContext>();
    	
		protected ThreadContextHandler() {
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"ThreadContextHandler", "this:{0}", new Object[] { this } );
		}	
    	protected ConnectionContext getCurrentContext() {
    		return getCurrentContext(true);
    	}
    	/**
    	 * Passing false lets the zone's read methods treat a missing context as no data instead of
    	 * failing.
    	 */
    	protected ConnectionContext getCurrentContext(boolean throwError) {
    		if ( currentContext==null && throwError ) {
    			LogHelper.log(_logger,Level.SEVERE, CLASS_NAME,"getCurrentContext", "CWPZC1120", "currentContext==null");
    			throw new IllegalStateException("Error condition: currentContext==null");
    		}
    		return currentContext;
    	}
    	protected ConnectionContext createContext( Object owner ) {
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"createContext", "ENTRY this:{0} owner:{1}", new Object[] { this, owner } );
    		ConnectionContext context = new ConnectionContext(owner);
    		// Recorded at creation whether or not it is ever pushed, so discardContexts reaches
    		// it.
    		discardList.add(context);
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"createContext", "EXIT this:{0} context:{1}", new Object[] { this, context } );
    		return context;
    	}
    	
    	protected void discardContexts() {
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"discardContexts", "ENTRY this:{0} discardList:{1}", new Object[] { this, discardList } );
    		// Contexts are visited in creation order; RuntimeExceptions from handlers are caught
    		// inside discardResources, so one failing context does not stop the loop.
    		for ( ConnectionContext context : discardList ) {
    			context.discardResources();
    		}
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"discardContexts", "EXIT this:{0}", new Object[] { this } );
    	}

    	protected void pushContext(ConnectionContext context) {
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"pushContext", "ENTRY this:{0} context:{1}", new Object[] { this, context } );
    		// The previous current context is saved so popContext can restore it; for example,
    		// push A then push B leaves the stack as [null, A] with B current.
    		contextStack.push(currentContext);
    		currentContext = context;
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"pushContext", "EXIT this:{0} context:{1}", new Object[] { this, context } );
    	}
    	protected void popContext(ConnectionContext context) {
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"popContext", "ENTRY this:{0} context:{1}", new Object[] { this, context } );
    		// Identity check: the pop must name the context that is current, which enforces strict
    		// nesting of push and pop pairs.
    		if (currentContext!=context) {
    			String reason = "currentContext="+currentContext+" context="+context;
    			LogHelper.log(_logger,Level.SEVERE, CLASS_NAME,"popContext", "CWPZC1120", reason);
    			throw new IllegalArgumentException("Error condition: "+reason);
    		}
    		// Reached only when popping null with nothing pushed, because a non-null current
    		// context always has its predecessor on the stack.
    		if ( contextStack.size() == 0 ) {
    			LogHelper.log(_logger,Level.SEVERE, CLASS_NAME,"popContext", "CWPZC1120", "contextStack.size()==0");
    			throw new IllegalStateException("Error condition: contextStack.size()==0");
    		}
    		currentContext = contextStack.pop();
    		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"popContext", "EXIT this:{0} currentContext:{1}", new Object[] { this, currentContext } );
    	}
    	
    	protected int getStackSize() {
    		return contextStack.size();
    	}
    }
	public static class ConnectionContext {
		public final Object owner;
		/**
		 * Each context has its own zone store, so data put while one context is current cannot be
		 * seen after another is pushed.
		 */
		private final ZoneHandler mainZone = new DefaultZoneHandlerImpl(CONNECTION_ZONE);
		
		private final List<ConnectionZoneDiscardHandler> discardHandlers = new ArrayList<ConnectionZoneDiscardHandler>();
		
	
		private ConnectionContext( Object owner ) {
			if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"ConnectionContext", "this:{0} owner:{1} mainZone:{2}", new Object[] { this, owner, mainZone } );
			this.owner = owner;
		}
		/**
		 * Deleting first means a null argument leaves no configuration entry; the zone's public
		 * put and delete refuse paths under configuration/, so this method is the way to set it.
		 */
		protected void setConfiguration( Map<String,Object> handlerConfiguration ) {
			if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"setConfiguration", "this:{0} handlerConfiguration:{1}", new Object[] { this, handlerConfiguration } );
			mainZone.delete(CONFIGURATION);
			if ( handlerConfiguration != null ) mainZone.put(CONFIGURATION, handlerConfiguration);
		}
		public void addDiscardHandler( ConnectionZoneDiscardHandler handler ) {
			if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"addDiscardHandler", "this:{0} handler:{1}", new Object[] { this, handler } );
			// Null is ignored, but duplicates are kept, so a handler added twice runs twice on
			// discard.
			if ( handler != null ) discardHandlers.add(handler);
		}
		
		public void removeDiscardHandler( ConnectionZoneDiscardHandler handler ) {
			if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"removeDiscardHandler", "this:{0} handler:{1}", new Object[] { this, handler } );
			// List.remove drops only the first equal entry, so a handler added twice must be
			// removed twice.
			if ( handler != null ) discardHandlers.remove(handler);
		}
		
		protected void discardResources() {
			if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"discardResources", "ENTRY this:{0} discardHandlers:{1}", new Object[] { this, discardHandlers } );
			// Handlers run in the order they were added.
			for ( ConnectionZoneDiscardHandler handler : discardHandlers ) {
				// A RuntimeException from one handler must not stop the remaining handlers.
				if ( _logger.isLoggable(Level.FINEST) ) LogHelper.log(_logger,Level.FINEST, CLASS_NAME,"discardResources", "this:{0} handler:{1}", new Object[] { this, handler } );
				try {
					handler.discard();
				} catch ( RuntimeException e ) {
					LogHelper.log(_logger,Level.FINE, CLASS_NAME,"discardResources", "this:{0} e:{1}", new Object[] { this, e }, e ); // logged at FINE level
				}
			}
			if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"discardResources", "EXIT this:{0}", new Object[] { this } );
		}
		
	}
	/*
	 * ZoneHandler implementation for /connection. This section 
	 * implements set and get methods that operate on the current ConnectionContext
	 * of the ThreadContextHandler stored in a ThreadLocal variable.
	 */
	public ConnectionContextZoneHandler() {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"ConnectionContextZoneHandler", "this:{0}", new Object[] { this } );
	}
	public String getName() {
		return CONNECTION_ZONE;
	}
	@SuppressWarnings("unchecked")
	public <T> T get(String path) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"get", "ENTRY this:{0} path:{1}", new Object[] { this, path } );
		ConnectionContext context = getThreadContextHandler(true).getCurrentContext(false);
		T result = context == null ? (T) Context.NO_VALUE : (T) context.mainZone.get(path);
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"get", "EXIT this:{0} context:{1} result:{2}", new Object[] { this, context, result } );
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> list(String path) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"list", "ENTRY this:{0} path:{1}", new Object[] { this, path } );
		ConnectionContext context = getThreadContextHandler(true).getCurrentContext(false);
		List<String> result = context == null ? Collections.EMPTY_LIST : context.mainZone.list(path);
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"list", "EXIT this:{0} context:{1} result:{2}", new Object[] { this, context, result } );
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T, V> T put(String path, V value) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"put", "ENTRY this:{0} path:{1} value:{2}", new Object[] { this, path, value } );
		// This is a prefix test on "configuration/", so a path such as "configuration/timeout" is
		// refused here and is changed only through setConfiguration.
		if ( path != null && (path.startsWith(CONFIGURATION+"/"))) {
			LogHelper.log(_logger,Level.SEVERE, CLASS_NAME,"put", "CWPZC1118", "/connection/"+path );
			throw new IllegalArgumentException("Read-only key cannot be updated:"+path);
		}
		// Unlike get, this uses the throwing lookup, so a put with no pushed context raises
		// IllegalStateException.
		T result = (T) getThreadContextHandler(true).getCurrentContext().mainZone.put(path, value);
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"put", "EXIT this:{0} result:{1}", new Object[] { this, result } );
		return result;
	}
	
	public void delete(String path) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"delete", "ENTRY this:{0} path:{1}", new Object[] { this, path } );
		if ( path != null && (path.startsWith(CONFIGURATION+"/"))) {
			LogHelper.log(_logger,Level.SEVERE, CLASS_NAME,"delete", "CWPZC1119", "/connection/"+path );
			throw new IllegalArgumentException("Read-only key cannot be deleted: "+path);
		}
		// As in put, this throws IllegalStateException when no context is current.
		getThreadContextHandler(true).getCurrentContext().mainZone.delete(path);
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"delete", "EXIT this:{0}", new Object[] { this } );
	}
	
	public void addData(Map<String, Object> dataMap) {
		// Do nothing, all data has to be added programatically
	}
	
	public boolean isAvailable() {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"isAvailable", "ENTRY this:{0}", new Object[] { this } );
		// True once any call on this thread has created the handler, even if no context is current
		// now.
		boolean result = getThreadContextHandler(false) != null ;
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"isAvailable", "EXIT this:{0} result:{1}", new Object[] { this, result } );
		return result;
	}
	
	public void activate() {
		// Only logs; the thread's handler is created by the first push, create, get or list
		// instead.
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"activate", "this:{0}", new Object[] { this } );
	}
	
	public void activate(Map<String, Object> map) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"activate", "this:{0} map:{1}", new Object[] { this, map } );
	}
	
	public void autoActivate(Operation operation) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"autoActivate", "this:{0}", new Object[] { this } );
	}
	
	public void deactivate() {
		// NO_RETURN is passed because this overload returns nothing.
		deactivate(DataSettlement.NO_RETURN);
	}
	
	public Map<String, Object> deactivate(DataSettlement request) {
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"deactivate", "ENTRY this:{0}", new Object[] { this } );
		// Passing false means deactivating a thread that never used the zone creates nothing.
		ThreadContextHandler handler = getThreadContextHandler(false);			
		if ( handler != null ) {
			// Runs the discard handlers of every context this handler created, pushed or not, then
			// drops the handler so the thread's next use starts with an empty stack and no current
			// context.
			handler.discardContexts();
			threadLocalContext.set(null);
		}
		if ( _logger.isLoggable(Level.FINER) ) LogHelper.log(_logger,Level.FINER, CLASS_NAME,"deactivate", "EXIT this:{0}", new Object[] { this } );
		// Always null: no zone data is handed back, whatever settlement is requested.
		return null;
	}

}
