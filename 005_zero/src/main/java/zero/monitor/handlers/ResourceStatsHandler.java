/*
 * Reports uptime, process CPU use, resident memory and process id through get. Uptimes are
 * measured from first-request timestamps that are stored once in GlobalContext, on the first
 * onRequestBegin or first get on a handler. One timestamp is kept under an /app path and one under
 * a /tmp path. Process figures come from the native ProcessStats call when the probe run at class
 * load found it, and are zero otherwise.
 */
package zero.monitor.handlers;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.monitor.helpers.ProcessStats;

public class ResourceStatsHandler extends BaseCommandImpl {

   private static final String CLASS_NAME = ResourceStatsHandler.class.getName();

   private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");

   /**
    * Set once at class load if a trial native call succeeds; getProcessStatNatives reads it to
    * decide whether to call native code.
    */
   private static boolean haveProcessStatNatives = false;

   private Object lock = new Object();
   /**
    * Written only under lock. The unlocked read in onRequestBegin only skips work once the flag is
    * already true, and setFirstRequestTime checks it again under the lock.
    */
   private boolean haveSetFirstRequestTime = false;

   static {
      try {
         // Any Throwable here, such as a link error from loading the native library, leaves the
         // flag false and is logged, so the class still loads.
         ProcessStats.getCpuMemUsage( new long[2] );
         haveProcessStatNatives = true;
      } catch (Throwable er) {
         if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, "ResourceStatsHandler:init", "NATIVE_STATISTICS_LIBRARY_NOT_AVAILABLE", er, er);
      }
   }

   public void onRequestBegin() {
      if (this.haveSetFirstRequestTime) return;
      setFirstRequestTime();
   }

   public void onGcMiss() {
       GlobalContext.zput("/event/result", this);
   }

   private void setFirstRequestTime() {
      synchronized (this.lock) {
         if (this.haveSetFirstRequestTime) return;
         /* totalUpTime counted since the first request recorded in application storage */
         if (!GlobalContext.zcontains("/app/zero.monitor/statsStorage/firstRequestTime")) {
            GlobalContext.zput("/app/zero.monitor/statsStorage/firstRequestTime", Long.valueOf(System.currentTimeMillis()));
         }
         /* instanceUpTime counted since first time they requested in THIS JVM instance */
         if (!GlobalContext.zcontains("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime")) {
            GlobalContext.zput("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime", Long.valueOf(System.currentTimeMillis()));
         }
         this.haveSetFirstRequestTime = true;
      }
   }

   private long getFirstRequestTime() {
      if (!this.haveSetFirstRequestTime) setFirstRequestTime();
      final Long result = (Long) GlobalContext.zget("/app/zero.monitor/statsStorage/firstRequestTime");
      return result.longValue();
   }

   private long getFirstRequestThisInstanceTime() {
      if (!this.haveSetFirstRequestTime) setFirstRequestTime();
      final Long result = (Long) GlobalContext.zget("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime");
      return result.longValue();
   }

   @Override
   @SuppressWarnings("unchecked")
   public <V> V get(ParsedURI puri) {
      if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting Resource Stats");

      Map<String, Object> result = new HashMap<String, Object>();

      final long currentTime = System.currentTimeMillis();
      // Uptimes are converted from milliseconds to whole seconds; for example, 90500 ms reports
      // 90.
      final long totalUpTime = currentTime - getFirstRequestTime();
      final long instanceUpTime = currentTime - getFirstRequestThisInstanceTime();
      result.put("totalUpTime", totalUpTime/1000L);
      result.put("instanceUpTime", instanceUpTime/1000L);

      long[] processStats = getProcessStatNatives();
      result.put("cpuUtilSinceInstanceStart", processStats[ProcessStats.CPU_USAGE_STAT]);
      result.put("instanceResidentMemory", processStats[ProcessStats.RESIDENT_MEM_STAT]);
      result.put("pid", getPid());

      return (V) result;
   }

   private long[] getProcessStatNatives() {
      long[] processStats = new long[2];
      if (haveProcessStatNatives) {
         ProcessStats.getCpuMemUsage( processStats );
      }
      return processStats;
   }
   
   private static String getPid() {
      String result = "unknown";
      try {
         zero.management.nativ.process.Process thisProcess = ProcessFactory.createSelf();
         result = thisProcess.id();
      } catch (ProcessOpException ex ) {

         // The fallback parses the runtime name and takes the text before the first '@', so
         // "1234@host" gives "1234". A null name, or one without '@' at a positive index, leaves
         // "unknown".
         RuntimeMXBean rmxBean =ManagementFactory.getRuntimeMXBean  ();
         String id = rmxBean.getName();
         int at = (id == null ? 0 : id.indexOf("@"));
         if (at > 0) {
            result = id.substring(0,at);
         }
          
      }
      return result;
   }
}
