/*
 * Counts requests and their timing across request events, keeping the counters as AtomicLongs in
 * GlobalContext so calls on any handler read the same counters. onRequestBegin records a start
 * time under the request path. onRequestEnd reads that time together with the response status,
 * adds the elapsed time, and increments the total, instance and failure counters. get reports
 * these values. Each counter is fetched through a getter that creates and stores a zero counter on
 * first use; totals live under /app paths and instance counts and time under /tmp paths.
 */
package zero.monitor.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class RequestStatsHandler extends BaseCommandImpl {

   private static final String CLASS_NAME = RequestStatsHandler.class.getName();

   private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");

   /**
    * Statuses up to and including this bound count as success, so 304 succeeds and 404 fails.
    */
   private final static Integer HTTP_MAX_SUCCESS_STATUS = Integer.valueOf(399);

    public void onGcMiss() {
       GlobalContext.zput("/event/result", this);
    }

   public void onRequestBegin() {
      final long currentTime = System.currentTimeMillis();
      GlobalContext.zput("/request/statsStorage/requestStartTime", currentTime);
      if (logger.isLoggable(Level.FINE))
         LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "Marking start time for request: " + currentTime);
   }

   public void onRequestEnd() {
      boolean requestSuccess = false;

      // Reads the status set for the current request. When it is absent the request is skipped
      // entirely and adds to neither the counts nor the time.
      Integer requestStatusInt = (Integer) GlobalContext.zget("/request/status");
      /* if the request status is null for some reason then we won't keep any stats on this request */
      if (requestStatusInt == null) {
         if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "No status found in request; not recording stats for this request");
         return;
      } else {
        final int requestStatus = requestStatusInt.intValue();
        if (requestStatus <= HTTP_MAX_SUCCESS_STATUS.intValue()) requestSuccess = true;
      }

      // Without a recorded start time, the request is still counted but adds no time.
      final Object beginTimeObject = GlobalContext.zget("/request/statsStorage/requestStartTime");
      if (beginTimeObject != null) {
         final long beginTime = ((Long)beginTimeObject).longValue();
         final long endTime = System.currentTimeMillis();
         final long requestTime = endTime - beginTime;
         if (logger.isLoggable(Level.FINE))
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestEnd", "Marking end time for request: " + endTime + " Total request time: " + requestTime);
         // Adds the elapsed milliseconds to the total kept under a /tmp path, the same scope as
         // the instance request count used for the average.
         getTotalTime().getAndAdd(requestTime);
      }

      // Every request that has a status is counted once in both scopes; failures are counted as
      // well when the status exceeds the success bound.
      getTotalRequests().getAndIncrement();
      getInstanceRequests().getAndIncrement();
      if (!requestSuccess) {
         getTotalFailedRequests().getAndIncrement();
         getInstanceFailedRequests().getAndIncrement();
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public <V> V get(ParsedURI puri) {
      if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting Request Stats");

      Map<String, Object> results = new HashMap<String, Object>();

      results.put("totalRequests", getTotalRequests().get());
      results.put("instanceRequests",  getInstanceRequests().get());
      results.put("totalFailedRequests", getTotalFailedRequests().get());
      results.put("instanceFailedRequests",  getInstanceFailedRequests().get());

      final long totalTime = getTotalTime().get();
      // The average divides the instance total time by the instance request count, not by the /app
      // total. For example, 3000 ms over 4 requests gives 750, and zero requests gives 0 rather
      // than dividing by zero.
      final long totalRequests = getInstanceRequests().get();
      long average = 0;
      if (totalRequests != 0) average = totalTime/totalRequests;
      results.put("averageInstanceRequestTime",  average);

      return (V) results;
   }

   /**
    * Returns the stored counter, creating and storing a zero counter the first time. The four
    * getters below follow the same pattern, each keyed by its own path.
    */
   private AtomicLong getTotalRequests() {
      AtomicLong result = (AtomicLong) GlobalContext.zget("/app/zero.monitor/statsStorage/totalRequests");
      if (result == null) {
         result = new AtomicLong(0);
         GlobalContext.zput("/app/zero.monitor/statsStorage/totalRequests", result);
      }
      return result;
   }

   private AtomicLong getTotalFailedRequests() {
      AtomicLong result = (AtomicLong) GlobalContext.zget("/app/zero.monitor/statsStorage/totalFailedRequests");
      if (result == null) {
         result = new AtomicLong(0);
         GlobalContext.zput("/app/zero.monitor/statsStorage/totalFailedRequests", result);
      }
      return result;
   }

   private AtomicLong getInstanceRequests() {
      AtomicLong result = (AtomicLong) GlobalContext.zget("/tmp/zero.monitor/statsStorage/instanceRequests");
      if (result == null) {
         result = new AtomicLong(0);
         GlobalContext.zput("/tmp/zero.monitor/statsStorage/instanceRequests", result);
      }
      return result;
   }

   private AtomicLong getInstanceFailedRequests() {
      AtomicLong result = (AtomicLong) GlobalContext.zget("/tmp/zero.monitor/statsStorage/instanceFailedRequests");
      if (result == null) {
         result = new AtomicLong(0);
         GlobalContext.zput("/tmp/zero.monitor/statsStorage/instanceFailedRequests", result);
      }
      return result;
   }

   private AtomicLong getTotalTime() {
      AtomicLong result = (AtomicLong) GlobalContext.zget("/tmp/zero.monitor/statsStorage/requestTotalTime");
      if (result == null) {
         result = new AtomicLong(0);
         GlobalContext.zput("/tmp/zero.monitor/statsStorage/requestTotalTime", result);
      }
      return result;
   }
}
