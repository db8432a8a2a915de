/*
 * Loads a handler class named in a handler configuration, checks that it implements Handler, and
 * runs one instance of it through a request and then a response for a parent DestinationEngine.
 * The constructor resolves and checks the class up front. doRequest creates a fresh instance and
 * calls onRequest, and doResponse calls onResponse on that same stored instance, so doResponse
 * depends on doRequest having run first. Around each handler call the configuration map is placed
 * on the parent's connection engine and set back to null afterwards. Failures inside doRequest and
 * doResponse are reported to the parent through setException rather than thrown to the caller.
 */
package zero.core.connection.engine;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.HandlerConfig;
import zero.core.connection.handlers.Handler;
import zero.core.logging.LogHelper;

final class HandlerEngine{
    /** Class Name (used for logging) */
    private static final String CLASS_NAME = HandlerEngine.class.getCanonicalName();
    /** Logger Instance */
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()+".messages");

    // parent engine
    private DestinationEngine parent;
    
    // internal state (debugging only)
    private String eyecatcher;
    
    // engine configuration
    private Class                     handlerClass;
    /**
     * Map taken from HandlerConfig.getConfig(); it is handed to the connection engine only while a
     * handler callback runs.
     */
    private Map<String, Object>       handlerConfigurationContext;
    
    // engine status
    private Handler                   handlerInstance;
      
    /** 
    	CONSTRUCTOR  ==================================================
    **/
    protected HandlerEngine(DestinationEngine parent, HandlerConfig handlerConfig) throws ConnectionException {
      if (_logger.isLoggable(Level.FINER)){
        LogHelper.log(_logger,Level.FINER, CLASS_NAME, "HandlerEngine", "ENTRY this:{0} parent:{1} handlerConfig:{2}", new Object[] { this, parent, handlerConfig });
      }
      
      //---- initialize state ----
      this.parent = parent;
      
      //---- load handler configuration _and_ validate ----
      String destinationName = parent.getDestinationName();
      // Resolving the class here means a bad class name, or a class that lacks Handler, fails
      // construction with ConnectionException instead of failing on the first request. A null
      // class name passes through as a null class.
      handlerClass = loadClassForInterface(destinationName, handlerConfig.getImplementationClassName(), Handler.class);
      handlerConfigurationContext = handlerConfig.getConfig();
      
      if (_logger.isLoggable(Level.FINER)) {
        LogHelper.log(_logger,Level.FINER, CLASS_NAME, "HandlerEngine", "EXIT this:{0} handlerClass:{1} handlerConfigurationContext:{2}", new Object[] { this, handlerClass,handlerConfigurationContext});
      }
    }

    @Override
    public String toString() {
      // Adds eyecatcher in braces to the default identity string; this string is what the {0}
      // argument shows in this class's log messages.
      return super.toString() + "{" + eyecatcher +"}";
    }

    /**
     * Creates the handler instance and invokes its onRequest().
     */
    protected void doRequest() {
      if (_logger.isLoggable(Level.FINER)){
        LogHelper.log(_logger,Level.FINER, CLASS_NAME, "doRequest", "ENTRY this:{0}", new Object[] { this });
      }

      // Set before the instance is created, so the handler's constructor and its onRequest both
      // see this engine's configuration; the finally block clears it again.
      parent.getConnectionEngine().setHandlerConfigurationMap(handlerConfigurationContext);
      
      try {
        // A new instance is made on every doRequest call and kept in handlerInstance for the
        // matching doResponse.
        handlerInstance = (Handler) createInstance(handlerClass); 
        if (_logger.isLoggable(Level.FINEST)){
          LogHelper.log(_logger,Level.FINER, CLASS_NAME, "doRequest", "this:{0} handlerInstance:{1}", new Object[] { this, handlerInstance });
        }
        
        try {
          // Only RuntimeExceptions from the handler are caught; they are logged as SEVERE and
          // passed to the parent, so the caller of doRequest never sees them.
          handlerInstance.onRequest();
        }
        catch (RuntimeException exception) {
          setUncaughtException("onRequest()", exception);
        }
      }
      catch (ConnectionException exception) {
        // Reached when createInstance fails. onRequest is then not called, and handlerInstance
        // keeps whatever value it held before this call.
        parent.setException(exception);
      }
      finally {
        // Cleared in finally so the map does not stay on the connection engine after this call,
        // even when an Error escapes the handler.
        parent.getConnectionEngine().setHandlerConfigurationMap(null);
        if (_logger.isLoggable(Level.FINER)) {
          LogHelper.log(_logger,Level.FINER, CLASS_NAME, "doRequest", "EXIT this:{0}", new Object[] { this });
        }
      }
    }

    /**
     * Invokes onResponse() on the handler instance created by doRequest().
     */
    protected void doResponse() {
      if (_logger.isLoggable(Level.FINER)){
        LogHelper.log(_logger,Level.FINER, CLASS_NAME, "doResponse", "ENTRY this:{0}", new Object[] { this });
      }

      parent.getConnectionEngine().setHandlerConfigurationMap(handlerConfigurationContext);
      
      try {
        // Uses the instance stored by the most recent doRequest.
        handlerInstance.onResponse(); 
      }
      catch (RuntimeException exception) {
        setUncaughtException("doResponse()", exception);
      }
      finally {
        parent.getConnectionEngine().setHandlerConfigurationMap(null);
        if (_logger.isLoggable(Level.FINER)){
          LogHelper.log(_logger,Level.FINER, CLASS_NAME, "doResponse", "EXIT this:{0}", new Object[] { this });
        }
      }
    }

    /**
     * Logs an unexpected handler error (CWPZC1115) and passes it to the parent.
     */
    private void setUncaughtException(String method, RuntimeException exception) {
      // The exception goes in both as a message argument and as the attached throwable, together
      // with the callback name and the handler instance.
      LogHelper.log(_logger,Level.SEVERE, CLASS_NAME, "setUncaughtException", "CWPZC1115", new Object[] {exception, method, handlerInstance}, exception);
      parent.setException(exception);
    }

    protected static Class loadClassForInterface(String destinationName, String classname, Class requiredInterface) throws ConnectionException {
      if (_logger.isLoggable(Level.FINEST)){
        LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "loadClassForInterface", "destinationName:{0} classname:{1} requiredInterface:{2}", new Object[] {destinationName,classname,requiredInterface});
      }

      // A null class name is not an error: it yields a null class, and no interface check runs.
      if (classname == null) return null;
      
      // attempt to load class and validate
      try {
        // Surrounding whitespace in the configured name is removed before lookup, so " a.B " loads
        // a.B. Class.forName with one argument also initialises the class.
        Class clazz = Class.forName(classname.trim());
        if (_logger.isLoggable(Level.FINEST)) LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "loadClassForInterface", "clazz:{0}", new Object[] {clazz});
        if (clazz == null) {
          LogHelper.log(_logger,Level.SEVERE, CLASS_NAME, "loadClassForInterface", "CWPZC1121", 
            new Object[] {destinationName, classname, null });
          throw new ConnectionException("Unable to load class: "+classname);
        }
        
        // A null requiredInterface skips the check, so any loadable class is accepted.
        if (requiredInterface != null) verifyInterfaceImplementation(destinationName, classname, clazz, requiredInterface);
        return clazz;
      }
      catch (ClassNotFoundException exception) {
        // Only ClassNotFoundException is converted to ConnectionException here; other failures
        // from Class.forName propagate unchanged.
        LogHelper.log(_logger,Level.SEVERE, CLASS_NAME, "loadClassForInterface", "CWPZC1121", 
          new Object[] { destinationName, classname, exception }, exception);
        throw new ConnectionException("Unable to load class: "+classname+" Exception:"+exception.toString(), exception);
      }
      
    }
       
    /**
     * Walks up the superclass chain, checking only the interfaces each class declares directly.
     * Example: if B extends A and only A declares Handler, B fails the first test and the
     * recursive call succeeds on A. If the walk passes Object, the null superclass ends it with
     * CWPZC1122. An interface that only extends the required one does not count, because
     * superinterfaces are not searched.
     */
    private static void verifyInterfaceImplementation(String destinationName, String classname, Class clazz, Class requiredInterface) throws ConnectionException {
      // validate class implements the required interface
      if (clazz == null) {
        LogHelper.log(_logger,Level.SEVERE, CLASS_NAME, "loadClassForInterface", "CWPZC1122", 
          new Object[] { destinationName, classname, requiredInterface.getCanonicalName() });
        throw new ConnectionException("Handler class does not implement required interface: class:"+classname+" interface:"+requiredInterface.getCanonicalName());
      }
      if (Arrays.asList(clazz.getInterfaces()).contains(requiredInterface)) return; // success!
      
      //---- interface not found: check super-class hierarchy ----
      verifyInterfaceImplementation(destinationName, classname, clazz.getSuperclass(), requiredInterface);
    }
    
    protected static Object createInstance(Class clazz) throws ConnectionException{
      if(_logger.isLoggable(Level.FINEST)){
        LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "createInstance", "ENTRY clazz:{0}", new Object[] { clazz });
      }
      
      Object result = null;
      if(clazz != null){
        try{
          // newInstance needs an accessible no-argument constructor. Any exception, including one
          // thrown by that constructor, is wrapped in ConnectionException. A null class gives a
          // null result with no error.
          result = clazz.newInstance();
        }catch(Exception e){
          LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"createInstance", "CWPZC1111", new Object[]{clazz.getCanonicalName(), e}, e);
          throw new ConnectionException("Unable to create handler instance: "+e,e);
        }
      }  
      
      if(_logger.isLoggable(Level.FINEST)){
        LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "createInstance", "EXIT result:{0}", new Object[] { result });
      } 
      return result;
    }
  }
