package zero.connection.jms.config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;

/**
 * The Class PoolCleaner closes the registered pools.
 */
public class PoolCleaner {

  /** The class name. */
  private static String CLASS_NAME = PoolCleaner.class.getCanonicalName();

  /**
   * Initiate logger
   */
  private static Logger _logger =
      Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");

  /** The list of factories */
  private static List<PoolingAwareConnectionFactory> factoryList = new ArrayList<PoolingAwareConnectionFactory>();

  /**
   * Register {@link PoolingAwareConnectionFactory} pools with this.
   * 
   * @param factory the factory
   * @return true if registered
   */
  protected static synchronized boolean registerPool(PoolingAwareConnectionFactory factory) {

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "registerPool", "factory:{0}", new Object[] {factory});
    }

    // A null list means onStop has run; the factory is then refused rather than held.
    if (factoryList == null) {
      return false;
    }
    factoryList.add(factory);
    return true;
  }

  /**
   * closes all the registered factories
   */
  public static synchronized void closeAllCurrentPools() {

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "cleanPool", "ENTRY");
    }

    if (factoryList != null) {
      for (PoolingAwareConnectionFactory factory : factoryList) {
        // A failing factory is logged at FINE and skipped, so one bad pool never stops the others
        // from closing.
        try {
          factory.closePool();
        } catch (RuntimeException e) {
          LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onStop", "factory:{0} e:{1}", new Object[] {factory, e}, e);
        }
      }
      factoryList.clear();
    }

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "cleanPool", "EXIT");
    }
  }

  /**
   * closes all pools and resets the factory list
   */
  protected static synchronized void resetPoolCleaner() {
    closeAllCurrentPools();
    // The fresh list lets registrations be accepted again, even after onStop.
    factoryList = new ArrayList<PoolingAwareConnectionFactory>();
  }

  /**
   * closes all pools and refuses further registrations
   */
  public void onStop() {
    // Locking on the class object uses the same monitor as the static synchronized methods, so
    // closing and nulling happen as one step with no registration in between.
    synchronized (PoolCleaner.class) {
      if (_logger.isLoggable(Level.FINER)) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop", "factoryList:{0}", new Object[] {factoryList});
      }
      closeAllCurrentPools();
      // Setting the list to null is what makes later registerPool calls return false, so no pool
      // can be registered after stop; only resetPoolCleaner brings back an empty list.
      factoryList = null;
    }
  }

}
