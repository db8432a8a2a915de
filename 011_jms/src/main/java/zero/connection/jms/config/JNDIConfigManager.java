package zero.connection.jms.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import zero.connection.jms.AbstractTransport;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;

/** When using transport, JNDI connection factory configurations are accessed via a JNDIConfigManager.
 * JNDIConfigManager contains a list of JNDIConfigManager.JNDIConnectionConfigs to support multiple connection
 * configurations. This maintained list is based on the identifiers provided at the time of creation.
 * <br>
 * A JNDIConfigManager-managed jmsConnection has the following properties in its configMap.
 * <ul><li>initialContextFactory - the InitialContext factory associated with the connection factory and destination</li>
 * <li>providerUrl - the naming provider associated with the connection factory and destination</li>
 * <li>connectionFactory - JNDI URL from which the connection factory can be retrieved</li>
 * <li>jndiProperties - name/value properties passed to the InitialContext factory</li></ul>
 * See AbstractTransport for more details regarding the JMS connection and destination.
 * @see AbstractTransport
**/
public class JNDIConfigManager extends AbstractConfigManager
{
   /** The fully qualified class name prefix **/
   private static String CLASS_NAME = JNDIConfigManager.class.getCanonicalName();
   /** The Logger **/
   private static Logger _logger = Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");
   /** The provider URL JNDIConfigMap key**/
   public static final String PROVIDER_URL = "providerUrl";
   /** The initial context factory JNDIConfigMap key**/
   public static final String INITIAL_CONTEXT_FACTORY = "initialContextFactory";
   /** The connection factory JNDIConfigMap key**/
   public static final String CONNECTION_FACTORY = "connectionFactory";
   /** Additional environmental properties JNDIConfigMap key**/
   public static final String JNDI_PROPERTIES = "jndiProperties";

   /** A JNDIConfigManager.JNDIConnectionConfig maintains the configuration properties for a configuration and holds an instance
    * of a connection factory. Static configuration is housed in the config map.
    * Keywords recognized:
    * <ul><li>initialContextFactory - the InitialContext factory associated with the connection factory and destination</li>
    * <li>providerUrl - the naming provider associated with the connection factory and destination</li>
    * <li>connectionFactory - JNDI URL from which the connection factory can be retrieved</li>
    * <li>jndiProperties - name/value properties passed to the InitialContext factory</li></ul>
    * @see PoolingAwareConnectionFactory**/
   public class JNDIConnectionConfig extends ConnectionConfig
   {
      /** connection factory JNDI URL**/
      private String connectionFactoryName;
      /** Provider URL entry within the keyword properties**/
      private String providerURL;
      /** Initial context factory entry within the keyword properties**/
      private String initialContextFactory;
      /** Other properties entry within the keyword properties**/
      private Map<String,Object> jndiProperties;
      /** The derived JNDI initial context**/
      private Context context;

	   /** Creates an instance of JNDIConfigManager.JNDIConnectionConfig.
       * @param connectionName the connection name
       * @param silentIfMissing if true, no error if the configMap does not exist, otherwise, error raised
       * @throws ConnectionException if unable to allocate configuration**/
       protected JNDIConnectionConfig(String connectionName, boolean silentIfMissing) throws ConnectionException
       {
          super(connectionName, silentIfMissing);

          if (_logger.isLoggable(Level.FINER))
          {
       	  LogHelper.log(_logger, Level.FINER, CLASS_NAME, "JNDIConnectionConfig", "this:{0}", new Object[]{this});
          }
       }

       /** Builds the configuration properties from the configMap. Required fields are checked and an error raised if missing.<ul>
        * <li>initialContextFactory</li>
        * <li>connectionFactory</li></ul>**/
       @Override protected void buildConfig(String connectionName, Map<String,Object> configMap) throws ConnectionException
       {
          if (_logger.isLoggable(Level.FINER))
          { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConfig", "this:{0} connectionName:{1} configMap:{2}", new Object[]{this, connectionName, configMap});
          }

          // Both keys must be present; readRequiredProperty raises an error when either is
          // missing, so a config never reaches getContext without a factory class and name.
          initialContextFactory = readRequiredProperty(configMap, INITIAL_CONTEXT_FACTORY);
          connectionFactoryName = readRequiredProperty(configMap, CONNECTION_FACTORY);
          // The provider URL is optional. Any non-null value is kept through toString, so a
          // non-string entry is accepted rather than rejected.
          Object val = configMap.get(PROVIDER_URL);
          providerURL = val==null?null:val.toString();

          Object propsMap = configMap.get(JNDI_PROPERTIES);
          if (propsMap != null)
          {
          	// A jndiProperties entry that is not a Map is logged and rejected, so a bad config
          	// fails at build time and not at the first JNDI lookup.
          	if (!(propsMap instanceof Map))
          	{
             	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", "CWPZA2082", new Object[]{JNDI_PROPERTIES, connectionName, propsMap});
             	throw new ConnectionException("Invalid "+JNDI_PROPERTIES+" properties for configuration "+connectionName+".");
          	}
             // The entries are copied into a new HashMap, so later changes to the configMap do not
             // reach the JNDI environment. The copy is shallow, so the values themselves are
             // shared.
             jndiProperties = new HashMap<String,Object>();
             jndiProperties.putAll((Map<String,Object>)propsMap);
          }
       }

       /** Builds the instance of connection factory by looking it up in JNDI.
        * @return the instance of connection factory
        * @throws ConnectionException if the lookup fails or the object is not a connection factory**/
       @Override protected ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException
       { if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConnectionFactory", "ENTRY this:{0}", new Object[]{this});
         }

         ConnectionFactory connectionFactory;
         try
         { Object result = getContext().lookup(connectionFactoryName);
            // A lookup that succeeds but finds an object of another type is turned into a
            // ConnectionException, just like a failed lookup. A null result also fails this test.
            if (!(result instanceof ConnectionFactory))
            { LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildConnectionFactory", "CWPZA2085", new Object[]{connectionFactoryName, result});
              throw new ConnectionException("Object, "+connectionFactoryName+", is not a connection factory. Value:"+result);
            }
            connectionFactory = (ConnectionFactory)result;
         }
         catch(NamingException e)
         { LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildConnectionFactory", "CWPZA2080", new Object[]{connectionFactoryName, e}, e);
           // The NamingException is wrapped as the cause, so callers only need to handle
           // ConnectionException for a missing name.
           throw new ConnectionException("Unable to find connection factory, "+connectionFactoryName+". Exception: "+e.toString(), e);
         }

         if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConnectionFactory", "EXIT this:{0} connectionFactory:{1}", new Object[]{this, connectionFactory});
         }
         return connectionFactory;
       }

       /** Gets the destination associated with the destination name by looking it up in JNDI.
        * @param destinationName the destination name
        * @return the destination
        * @throws ConnectionException if the lookup fails or the object is not a destination
        * @see zero.connection.jms.AbstractTransport#getDestination(String)**/
       public Destination getDestination(String destinationName) throws ConnectionException, JMSException
       { if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "ENTRY this:{0} destinationName:{1}", new Object[]{this, destinationName});
         }

         Destination destination;
         try
         { Object result = getContext().lookup(destinationName);
            // Destinations are looked up on every call and not cached. Only the Context is reused
            // across calls.
            if (!(result instanceof Destination))
            { LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getDestination", "CWPZA2086", new Object[]{destinationName, result});
              throw new ConnectionException("Object, "+destinationName+", is not a destination. Value: "+result);
            }
            destination = (Destination)result;
         }
         catch(NamingException e)
         { LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getDestination", "CWPZA2081", new Object[]{destinationName, e}, e);
           throw new ConnectionException("Unable to find destination, "+destinationName+". Exception: "+e.toString(), e);
         }

         if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "EXIT this:{0} result:{1}", new Object[]{this, destination});
         }
         return destination;
       }

       /** Gets the InitialContext either created from the environmental properties or from the default
        * initial context factory for the server**/
       private synchronized Context getContext() throws NamingException
       { if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getContext", "ENTRY this:{0} context:{1}", new Object[]{this, context});
         }

       	  // The context is built once per config and then reused. Because the method is
       	  // synchronized, two threads cannot both build one. A failed InitialContext leaves
       	  // context null, so the next call tries again.
       	  if (context == null)
       	  { Properties jndiEnv = new Properties();

       	    if (providerURL != null)
       	    { jndiEnv.put(Context.PROVIDER_URL, providerURL);
       	    }

       	    // buildConfig always sets initialContextFactory, so this test only matters if the
       	    // method runs before buildConfig.
       	    if (initialContextFactory != null)
       		 { jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
       		 }

       	    // jndiProperties are applied after the provider URL and factory, so an entry with the
       	    // same key as either replaces that value.
       	    if (jndiProperties != null)
       	    { for(Map.Entry<String,Object> property : jndiProperties.entrySet())
       		  { String name = property.getKey();
       		    Object value = property.getValue();
       		    // Every non-null value goes through XOREncoder.decode, so values must be stored in
       		    // encoded form, including values that are not secret. A null value goes to
       		    // Properties.put as is.
       		    jndiEnv.put(name, value==null?null:XOREncoder.decode(value.toString()));
       		  }
       	    }

       	    context = new InitialContext(jndiEnv);
       	  }

          if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getContext", "EXIT this:{0} context:{1}", new Object[]{this, context});
         }
          return context;
       }
   }

	/** Constructs a JNDI config manager for a global context.
	 * @param globalContextKey uniquely identifies this configuration fetcher**/
   public JNDIConfigManager(String globalContextKey)
   { super(globalContextKey);

     if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "JNDIConfigManager", "this:{0} globalContextKey:{1}", new Object[]{this, globalContextKey});
     }

   }

   /**
    *{@inheritDoc}
    **/
   @Override public JNDIConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException
   { return (JNDIConnectionConfig)super.getConnectionConfig(name, silentIfMissing);
   }

   /** Gets the connection config for the name, raising an error if it is missing.
    * @param name the connection name
    * @return the connection config
    * @throws ConnectionException if unable to allocate configuration**/
   public synchronized JNDIConnectionConfig getConnectionConfig(String name) throws ConnectionException
   { return getConnectionConfig(name, false);
   }

   /**
    *{@inheritDoc}
    **/
   @Override protected ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException
   { if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnectionConfig", "this:{0} name:{1}",
                     new Object[]{this, name});
      }

   	return new JNDIConnectionConfig(name, silentIfMissing);
   }
}
