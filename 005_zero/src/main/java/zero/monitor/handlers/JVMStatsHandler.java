/*
 * Gathers a snapshot of JVM health from the platform management beans and returns it from get as a
 * map: heap and non-heap memory, live thread count, and garbage collection totals summed over
 * every collector.
 */
package zero.monitor.handlers;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class JVMStatsHandler extends BaseCommandImpl {

   private static final String CLASS_NAME = JVMStatsHandler.class.getName();

   private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");

   public void onGcMiss() {
       GlobalContext.zput("/event/result", this);
   }

   @Override
   @SuppressWarnings("unchecked")
   public <V> V get(ParsedURI puri) {
      if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting JVM Stats");

      List<GarbageCollectorMXBean> gcList = ManagementFactory.getGarbageCollectorMXBeans();

      long totalGCs = 0;
      long totalGCTime = 0;
      // Sums count and time across all collectors; a bean that cannot report a value returns -1,
      // which is added as is.
      for (GarbageCollectorMXBean gc : gcList) {
            totalGCs += gc.getCollectionCount();
            totalGCTime += gc.getCollectionTime();
        }


      Map<String, Object> results = new HashMap<String, Object>();
      MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

      MemoryUsage usage = memoryBean.getHeapMemoryUsage();
      // Byte figures are divided by 1024 to report kilobytes. Integer division truncates, so 2047
      // bytes becomes 1, and an undefined maximum of -1 becomes 0.
      results.put("heapUsed", usage.getUsed()/1024L);
      results.put("heapCommitted", usage.getCommitted()/1024L);
      results.put("heapMax", usage.getMax()/1024L);

      usage = memoryBean.getNonHeapMemoryUsage();
      results.put("nonHeapUsed", usage.getUsed()/1024L);

      ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      // Counts the ids of threads alive at the moment of the call.
      results.put("activeThreads", bean.getAllThreadIds().length);
      results.put("garbageCollectCount", totalGCs);
      results.put("garbageCollectTime", totalGCTime);

      return (V) results;
   }
}
