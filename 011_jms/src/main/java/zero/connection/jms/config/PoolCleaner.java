package zero.connection.jms.config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.connection.jms.AbstractTransport;
import zero.core.ShutdownCounter;
import zero.core.logging.LogHelper;

/** This class maintains a list of pooling connection factories so that upon shutdown
 * the pools may be cleaned (i.e., all connections closed).
**/
public class PoolCleaner
{
   /** The fully qualified class name prefix **/
   private static String CLASS_NAME = PoolCleaner.class.getCanonicalName();
   /**
    * The Logger
    */
   private static Logger _logger = Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");

   /** The registered pooled connection factories; null once the cleaner has been stopped. **/
   private static List<PoolingAwareConnectionFactory> factoryList = new ArrayList<PoolingAwareConnectionFactory>();

   /**
    * This will add the given pooled connection factory to our list for later cleanup.
    * 
    * @param factory the pooled connection factory
    * @return True if the list was not null, else False.
    */
   protected synchronized static boolean registerPool(PoolingAwareConnectionFactory factory)
   { if (_logger.isLoggable(Level.FINER))
      { LogHelper.log(_logger, Level.FINER, CLASS_NAME, "registerPool", "factory:{0}", new Object[]{factory});
      }
      // A null list means onStop has run. The caller then sees false and leaves its pool closed,
      // so it creates and closes connections directly.
      if (factoryList == null)
      { return false;
      }
      factoryList.add(factory);
      return true;
   }

   /**
    * This will close all current pools thereby closing all cached connections, clearing the factory list, and any further connections requested from the factory should basically be create connections, not pool connections.
    */
   public synchronized static void closeAllCurrentPools()
   {
      if (_logger.isLoggable(Level.FINER))
      {
         LogHelper.log(_logger, Level.FINER, CLASS_NAME, "cleanPool", "ENTRY");
      }
      if (factoryList != null)
      {
         for (PoolingAwareConnectionFactory factory : factoryList)
         {
            try
            {
               // Each factory is closed on its own, so a RuntimeException from one is logged and
               // the rest are still closed.
               factory.closePool(); // This will stop returning connections to the pool.
            }
            catch (RuntimeException e)
            { LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onStop", "factory:{0} e:{1}", new Object[]{factory, e}, e);
            }
         }
         // The list stays non-null so that later registerPool calls still add their pool.
         factoryList.clear();
      }
      if (_logger.isLoggable(Level.FINER))
      {
         LogHelper.log(_logger, Level.FINER, CLASS_NAME, "cleanPool", "EXIT");
      }
   }

   protected synchronized static void resetPoolCleaner()
   {
      // Existing pools are closed before the new list is made, so no factory from the old list
      // stays registered but unclosed.
      closeAllCurrentPools();
      factoryList = new ArrayList<PoolingAwareConnectionFactory>();
   }

   /**
    * This will call closeAllCurrentPools on a separate thread and then mark the cleaner as stopped,
    * so that later registrations are refused.
    */
   public void onStop()
   {
      // The shutdown counter is raised before the thread starts and lowered only after the pools
      // are closed, so anything waiting on it waits for the cleanup.
      ShutdownCounter.startShutdown();
      Thread shutdownThread = new Thread("close all pools")
      {
         public void run()
         {
            // Locking on PoolCleaner.class makes this block exclusive with the static synchronized
            // methods, so no registration can slip in between closing the pools and setting the
            // list to null.
            synchronized (PoolCleaner.class)
            {
               if (_logger.isLoggable(Level.FINER))
               {
                  LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop", "factoryList:{0}", new Object[]{factoryList});
               }
               closeAllCurrentPools();
               // From here on, registerPool returns false for good, unless resetPoolCleaner
               // creates a new list.
               factoryList = null; // now make our factoryList null, so identify that we have been stopped and
                                   // also cause registerPool ( from any late-arriving requests) to NOT add the pool.
            }
            ShutdownCounter.shutdownFinished();
         }
      };
      shutdownThread.start();
   }
}
