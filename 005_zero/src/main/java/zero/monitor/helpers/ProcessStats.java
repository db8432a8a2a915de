/*
 * Loads the procstat native library when the class loads; getCpuMemUsage fills the caller's array
 * at the two index constants.
 */
package zero.monitor.helpers;

public abstract class ProcessStats {


    public static final int NUM_STATS = 2;
    public static final int CPU_USAGE_STAT = 0;
    public static final int RESIDENT_MEM_STAT = 1;

    static {
       System.loadLibrary("procstat");
    }

    public static native void getCpuMemUsage( long[] stats );

}
