package zero.connection.jms.config;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;
import zero.core.security.userservice.ToolBox;
import zero.core.security.util.XOREncoder;

/** Pooling-aware connection factory maintains a pool of connections for reuse.
 * Maintained information indicates the userid, password digest, and the time each connection was returned.
 * Connections whose return time exceeds the permitted expiry time are closed.
 * <p>If the pool was not opened or has been closed, connections are created directly
 * by the wrapped connection factory and closed when returned.</p>
**/
public class PoolingAwareConnectionFactory implements ConnectionFactory
{
   /** The fully qualified class name prefix **/
   private static String CLASS_NAME = PoolingAwareConnectionFactory.class.getCanonicalName();
   /** The Logger **/
   private static Logger _logger = Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");
   /** Default pool size **/
   public static int DEFAULT_POOL_SIZE = 20;
   /** Default number of milliseconds before connection expires**/
   public static int DEFAULT_CONNECTION_EXPIRY_TIME = 10*1000;

   /** A class to store the properties of a pooled connection.
    * Note: This class is intended for use only with the connection pool and its contained classes.**/
   protected class ConnectionProperties
   { /** The userid associated with the connection **/
     protected String userid;
     /** The password digest associated with the connection **/
     protected String digest;
     /** When the connection was last returned to the pool**/
     protected long returnTimeStamp;

     /** Constructs connection properties with the userid and password digest
      * @param userid the userid
      * @param digest the password digest**/
     protected ConnectionProperties(String userid, String digest)
     { this.userid = userid;
       this.digest = digest;
     }
   }

   /** The underlying connection factory to be wrapped**/
   private ConnectionFactory connectionFactory;
   /** Properties of an internal WeakHashMap for storing the properties for each connection that is added to the connection pool.**/
   private Map<Connection,ConnectionProperties> connectionProperties = new WeakHashMap<Connection,ConnectionProperties>();
   /** The pooled connection**/
   private List<Connection> connectionPool;
   /** The maximum pool size. When a returned connection makes the pool exceed this size, the oldest pooled connections are closed.**/
   private int maxPoolSize;
   /** The time (in milliseconds) any connection maintained in the pool is valid**/
   private int connectionExpiryTime;
   /** Determines if the pool is opened or closed**/
   private boolean isPoolOpen;

   /** Constructs and assigns the underlying connection factory. If a pool size is not used, pooling does not occur.
    * @param connectionFactory the underlying connection factory to wrap
    * @param isPooled if true, connections are pooled**/
   public PoolingAwareConnectionFactory(ConnectionFactory connectionFactory, boolean isPooled)
   { this(connectionFactory, (isPooled)?DEFAULT_POOL_SIZE:0, DEFAULT_CONNECTION_EXPIRY_TIME);
   }

   /** Constructs and assigns the underlying connection factory. If a pool size is not used, pooling does not occur.
    * @param connectionFactory the underlying connection factory to wrap
    * @param maxPoolSize the maximum pool size
    * @param connectionExpiryTime the number of milliseconds a connection in the pool is retained**/
   public PoolingAwareConnectionFactory(ConnectionFactory connectionFactory, int maxPoolSize, int connectionExpiryTime)
   { if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "PoolingAwareConnectionFactory", "this:{0} connectionFactory:{1} maxPoolSize:{2} connectionExpiryTime:{3}",
                     new Object[]{this, connectionFactory, maxPoolSize, connectionExpiryTime});
     }

     this.connectionFactory = connectionFactory;
     this.connectionExpiryTime = connectionExpiryTime;
     // A negative size is treated as 0. With size 0 no pool is made and the factory is never
     // registered, so every connection is created directly.
     this.maxPoolSize = Math.max(0, maxPoolSize);

     if (this.maxPoolSize > 0)
     { connectionPool = new ArrayList<Connection>(maxPoolSize);
       // The pool is open only if the cleaner accepted it. If registration happens after shutdown,
       // the factory works unpooled from the start.
       isPoolOpen = PoolCleaner.registerPool(this);
     }
   }

   /**
    *{@inheritDoc}
    * @return a pooled connection with default userid and password
    * @throws JMSException if connection not creatable
    **/
   public Connection createConnection() throws JMSException
   { return createConnection(null, null);
   }

   /**
    *{@inheritDoc}
    * @param userid the userid
    * @param password the password
    * @return a pooled connection with specific userid and password
    * @throws JMSException if connection not creatable
    **/
   public synchronized Connection createConnection(String userid, String password) throws JMSException
   { if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnection", "ENTRY this:{0} userid:{1} isPoolOpen:{2}",
                     new Object[]{this, userid, isPoolOpen});
     }

     Connection connection = null;
     if (isPoolOpen)
     { expireConnections();
       try
       {   // The digest of the password is associated with each pooled connection.
           // A null password is stored as an empty digest. Pooled connections are matched on
           // userid and digest, not on the password text.
           String digest = (password==null)?"":ToolBox.convertDigestToHexString(ToolBox.getDigest(null, password));
           // Locate a pooled connection that matches both the userid and the password digest, newest first.
           ConnectionProperties connectionProperties;
           // The scan runs from the end of the list, which holds the most recent returns, so the
           // newest matching connection is reused first. Older ones are left to expire.
           for(int i=connectionPool.size()-1; i>=0; i--)
           { Connection candidate = connectionPool.get(i);
   	   	     connectionProperties = this.connectionProperties.get(candidate);
             // Userids must match exactly, with null matching only null. So a connection made with
             // the default credentials is never given to a caller that names a user.
             if(connectionProperties != null && ((userid == null && connectionProperties.userid==null) || (userid != null && userid.equals(connectionProperties.userid))) && digest.equals(connectionProperties.digest))
             { connection = connectionPool.remove(i);
               break;
             }
           }

           if (_logger.isLoggable(Level.FINEST))
           { LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createConnection", "this:{0} pooled connection:{1}", new Object[]{this, connection});
           }

           if (connection == null)
           { connection = (userid==null)?connectionFactory.createConnection():connectionFactory.createConnection(userid, XOREncoder.decode(password));
              // Properties are recorded only for connections this factory created. A returned
              // connection without them is closed, not pooled.
              this.connectionProperties.put(connection, new ConnectionProperties(userid, digest));
           }
       }
       catch(NoSuchAlgorithmException e)
       { LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createConnection", "CWPZA2053", new Object[]{e}, e);
         throw new JMSException("Unable to allocate connection from pool. Exception: "+e.toString());
       }
     }
     else
     { connection = (userid==null)?connectionFactory.createConnection():connectionFactory.createConnection(userid, XOREncoder.decode(password));
     }

     if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnection", "EXIT this:{0} connection:{1}", new Object[]{this, connection});
     }
     return connection;
   }

   /** Returns a connection. If the pool is open, the connection is stopped, time stamped and added to the pool,
    * and the pool is reduced to its maximum size. If stopping fails or the connection has no properties,
    * the connection is closed instead. If the pool is not open, the connection is closed.
    * @param connection the connection**/
   public synchronized void returnConnection(Connection connection)
   { if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "returnConnection", "ENTRY this:{0} connection:{1} isPoolOpen:{2}",
                     new Object[]{this, connection, isPoolOpen});
     }

     if (isPoolOpen)
     { expireConnections();
       try
       { connection.stop();
    	   ConnectionProperties connectionProperties = this.connectionProperties.get(connection);
    	   if (connectionProperties == null) throw new JMSException("Connection properties == null");
    	   connectionProperties.returnTimeStamp = System.currentTimeMillis();
           connectionPool.add(connection);
           // Appending and then trimming from the front keeps the list in return-time order. For
           // example, with a maximum of 20 and a 21st return, the oldest connection is closed.
           reducePool(false);
       }
       catch(JMSException e)
       { try { if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "returnConnection", "connection.stop(): {0}", new Object[]{e}, e);
         }
            // The connection is closed whenever pooling fails, so a failed return never leaves a
            // connection open and untracked.
            connection.close();
         }
         catch (JMSException ignore) // failure to close is ignored
         {
         }
       }
     }
     else
     { try
       { connection.close();
       }
       catch(JMSException e)
       { if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "returnConnection", "connection.close(): {0}", new Object[]{e}, e);
         }
       }
     }

    if (_logger.isLoggable(Level.FINER))
    { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "returnConnection", "EXIT this:{0} connection:{1}", new Object[]{this, connection});
    }
  }

   /** Old connections are expired. Starting with the oldest pooled connection, connections returned before
    * the expiry time, or without properties, are removed from the pool and closed.
    **/
   private void expireConnections()
   { long oldestPermitted = System.currentTimeMillis()-connectionExpiryTime;

     if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireConnections", "ENTRY this:{0} oldestPermitted:{1} connectionPool.size():{2}",
                     new Object[]{this, oldestPermitted, connectionPool.size()});
     }

     boolean done = false;
     while (connectionPool.size() > 0 && !done)
     { Connection connection = connectionPool.get(0);
       ConnectionProperties connectionProperties = this.connectionProperties.get(connection);
       // The list is in return order, so the first connection that is still fresh ends the scan.
       // Every connection after it is newer.
       if (connection != null && connectionProperties != null && connectionProperties.returnTimeStamp >= oldestPermitted)
       { done = true;
       }
       else
       {
	      try
	      { connection = connectionPool.remove(0);
	        if (connection != null)
	        { connection.close();
	        }
	      }
	      catch(JMSException e)
	      { if (_logger.isLoggable(Level.FINER))
	        { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireConnections", "connection.close(): {0}", new Object[]{e}, e);
	        }
	      }
       }
     }

     if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireConnections", "EXIT this:{0} connectionPool.size():{1}",
                     new Object[]{this, connectionPool.size()});
     }
   }

   /** Closes the oldest pooled connections until the pool is within its maximum size.
    * @param closeAll if true, all connections are closed**/
   private void reducePool(boolean closeAll)
   { if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "reducePool", "ENTRY this:{0} closeAll:{1} connectionPool.size():{2}",
                     new Object[]{this, closeAll, connectionPool.size()});
     }

     // With closeAll every pooled connection is closed. Otherwise the pool is cut back to
     // maxPoolSize, closing the oldest first.
     int size = closeAll?0:maxPoolSize;
     Connection connection;
     while (connectionPool.size() > size)
     { connection = connectionPool.remove(0);
       try
       { if (connection != null)
         { connection.close();
         }
       }
       catch(JMSException e)
       { if (_logger.isLoggable(Level.FINER))
         { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "reducePool", "connection.close(): {0}", new Object[]{e}, e);
         }
       }
     }

     if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "reducePool", "EXIT this:{0} connectionPool.size():{1}",
                     new Object[]{this, connectionPool.size()});
     }
   }

   /** Closes the pool: all connections in the pool are closed and later calls to
    * {@link #createConnection()} allocate non-pooled connections.
    *<p>
    * This class does not control the number of connections. Hence, this pool may be closed before all
    * connections have been returned.**/
   public synchronized void closePool()
   { if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "closePool", "ENTRY this:{0} isPoolOpen:{1} connectionPool:{2}",
                     new Object[]{this, isPoolOpen, connectionPool});
     }

     // The flag is cleared first, so connections returned later are closed and not added to the
     // discarded pool. Connections still checked out are not tracked here.
     isPoolOpen = false;
     if (connectionPool != null)
     { reducePool(true);
     }
     // Once set to null, the pool can never reopen. The methods that read the list also check
     // isPoolOpen first.
     connectionPool = null;

     if (_logger.isLoggable(Level.FINER))
     { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "closePool", "EXIT this:{0}",
                     new Object[]{this});
     }
   }
}
