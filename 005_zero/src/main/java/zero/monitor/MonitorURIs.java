/*
 * String constants naming global-context paths for monitor statistics, grouped by kind of stat.
 * Each group's _self is a full path under the monitor root, while its other plain fields are bare
 * key names, not paths. Storage keys are full paths: those meant to last beyond one instance sit
 * under the /app root, per-instance ones under the /tmp root.
 */
package zero.monitor;

/**
 * This class is for consistency and to avoid typos, defines a list
 * of URI references for the monitor subsystem.
 * 
 *
 */
public final class MonitorURIs {
	
	public static final class Monitor {
		/**
		 * Root of monitor data; Monitor.getMonitorData lists the children of this path, so each
		 * group placed here shows up as one entry there.
		 */
		public static final String _self="/tmp/zero.monitor";
		public static final String all = _self+"/all";
		public static final class MonitorPersistent {
			/**
			 * Root under /app for values kept across instances, such as the total request counters
			 * below.
			 */
			public static final String _self = "/app/zero.monitor";
		}
		
		public static final class ResourceStats {
			public static final String _self = Monitor._self+"/resourceStats";
			public static final String totalUpTime = "totalUpTime";
			public static final String instanceUpTime = "instanceUpTime";
			public static final String instanceCpuUsage = "instanceCpuUsage";
			public static final String cpuUtilSinceInstanceStart = "cpuUtilSinceInstanceStart";
			public static final String instanceResidentMemory = "instanceResidentMemory";
			public static final String pid = "pid";
									
			// Storage keys:
			public static final String firstRequestTime = MonitorPersistent._self+"/statsStorage/firstRequestTime";
			/**
			 * The per-instance first-request time lives under the /tmp root, unlike
			 * firstRequestTime, which sits under /app.
			 */
			public static final String firstRequestThisInstanceTime = Monitor._self+"/statsStorage/firstRequestThisInstanceTime";
			
		}

		public static final class JvmStats {
			public static final String _self = Monitor._self+"/jvmStats";
			public static final String heapUsed = "heapUsed";
			public static final String heapCommitted = "heapCommitted";
			public static final String heapMax = "heapMax";
			public static final String nonHeapUsed = "nonHeapUsed"; 
			public static final String activeThreads = "activeThreads";
			public static final String garbageCollectCount = "garbageCollectCount";
			public static final String garbageCollectTime = "garbageCollectTime";
		}

		public static final class RequestStats {
			public static final String _self = Monitor._self+"/requestStats";
			public static final String totalRequests = "totalRequests";
			public static final String instanceRequests = "instanceRequests";
			public static final String totalFailedRequests = "totalFailedRequests";
			public static final String instanceFailedRequests = "instanceFailedRequests";
			public static final String averageInstanceRequestTime = "averageInstanceRequestTime";
			
			// Keys to get values of various sub-state objects from storage areas.
			public static final String totalRequestsStorage = MonitorPersistent._self+"/statsStorage/totalRequests";
			public static final String totalFailedRequestsStorage = MonitorPersistent._self+"/statsStorage/totalFailedRequests";
			
			/**
			 * Instance counters sit under the /tmp root, beside the totals under /app; e.g. this
			 * resolves to /tmp/zero.monitor/statsStorage/instanceRequests.
			 */
			public static final String instanceRequestsStorage = Monitor._self+"/statsStorage/instanceRequests";
			public static final String instanceFailedRequestsStorage = Monitor._self+"/statsStorage/instanceFailedRequests";

			// Temporary storage
			public static final String requestStartTimeRequestsStorage = "/request/statsStorage/requestStartTime";
			/**
			 * The start time uses the /request root, while the summed time is kept in the monitor
			 * root's statsStorage area, which getMonitorData skips.
			 */
			public static final String requestTotalTimeRequestsStorage = Monitor._self+"/statsStorage/requestTotalTime";
		}
		
	}
}
