package zero.core.cfadapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.exception.ZeroSSLConfigException;
import zero.core.context.GlobalContext;
import zero.core.DaemonManager;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.network.external.channel.framework.ChainData;
import zero.network.internal.timeutils.QuickApproxTime;
import zero.network.vendor.channel.framework.ChainEventListener;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

/**
 * Wraps a channel framework that serves HTTP and HTTPS chains for this server. The constructor
 * builds and starts the chains and records any failure, run() reports that failure or publishes
 * the pid, and stop() drains connections and then tears everything down.
 */
public class ZeroServer {

    /* ------------------------------------------------------------ */
    /* Member fields */
    /* ------------------------------------------------------------ */
    private static final String CLASS_NAME = ZeroServer.class.getCanonicalName();

    /** A logger object for displaying messages related to the Zero Server */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.core.cfadapter.messages");

    /** Port to be monitored for HTTP requests */
    private int port = 0;
    /** Port to be monitored for HTTPS requests */
    private int sslport = 0;

    /** reference to the CF */
    private ChannelFramework cf;

    /** Listener for changes in the state of the HTTP chain */
    private ChainWatcher httpWatcher;
    /** Listener for changes in the state of the HTTPS chain */
    private ChainWatcher httpsWatcher;

    /** Listener for changes in the state of the Tcp connections */
    private ZeroChannelWatcher zeroChannelWatcher;

    /** notified once the server has been stopped */
    private Object lock = new Object();

    /** keep track of exceptions encountered on chain startup */
    private Exception chainStartException = null;

    /**
     * Set only when HTTPS was requested but its configuration was incomplete. A non-null value
     * makes run() throw and makes stop() skip the chain shutdown steps.
     */
    private Exception zeroSSLConfigException = null;

    /* ------------------------------------------------------------ */
    /* Constructors */
    /* ------------------------------------------------------------ */

    /* ------------------------------------------------------------ */
    /**
     * Create an instance of Zero server
     * 
     * @param httpPort
     *            integer representing the HTTP port to be monitored. If not
     *            greater than 0 HTTP will not be enabled
     * @param httpsPort
     *            integer representing the HTTPS port to be monitored. If not
     *            greater than 0 HTTPS will not be enabled.
     */
    public ZeroServer(ZeroHttpRequestHandler requestHandler, int httpPort,
            int httpsPort) {
        this.port = httpPort;
        this.sslport = httpsPort;

        this.zeroChannelWatcher = new ZeroChannelWatcher();

        ChannelLoader loader = new ChannelLoader();
        String bindAddress = null;

        Map<String, String> sslmap = null;

        // An SSL configuration failure does not abort construction. HTTPS is switched off by
        // zeroing sslport, and the exception is kept so that run() can report it later.
        try {
            if (sslport > 0) {
                sslmap = getSSLMap();
            }
        } catch (ZeroSSLConfigException e) {
            sslmap = null;
            sslport = 0;

            this.zeroSSLConfigException = e;

            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "constructor",
                    "HTTPS_CONFIGURATION_INCOMPLETE", e);
        }

        loader.setHttpRequestHandler(requestHandler);

        loader.setTCPConnectionListener(zeroChannelWatcher);

        // A port of 0 or less leaves HTTP disabled, and httpWatcher stays null.
        if (this.port > 0) {
            this.httpWatcher = new ChainWatcher();

            loader.setHttpEnabled(this.port);

            // The same bindAddress variable is reused for HTTPS below, so each block must read its
            // own key before using it.
            bindAddress = getGCValue("/config/http/ipAddress");

            // Only bind to a specific address if one has been configured
            if (bindAddress != null) {
                loader.setHttpBindAddress(bindAddress);
            }
        }

        // Both checks are needed here. The catch above already forces sslport to 0, but sslmap
        // also stays null whenever sslport was 0 or less from the start.
        if (this.sslport > 0 && sslmap != null) {
            this.httpsWatcher = new ChainWatcher();

            loader.setHttpsEnabled(this.sslport, sslmap);

            bindAddress = getGCValue("/config/https/ipAddress");

            // Only bind to a specific address if one has been configured
            if (bindAddress != null) {
                loader.setHttpsBindAddress(bindAddress);
            }
        }

        if (GlobalContext.zcontains("/config/http/keepAliveTimeout")) {
            Long keepAliveTimeout = (Long) GlobalContext.zget("/config/http/keepAliveTimeout");
            // The stored value is a Long and is narrowed to int. A value above Integer.MAX_VALUE
            // wraps, for example 2147483648 becomes -2147483648.
            loader.setKeepAliveTimeout((int) keepAliveTimeout.longValue());
        }

        if (GlobalContext.zcontains("/config/maxThreads")) {
            Long maxThreads = (Long) GlobalContext.zget("/config/maxThreads");
            loader.setMaxThreads((int) maxThreads.longValue());
        }

        if (GlobalContext.zcontains("/config/minThreads")) {
            Long minThreads = (Long) GlobalContext.zget("/config/minThreads");
            loader.setMinThreads((int) minThreads.longValue());
        }

        if (GlobalContext.zcontains("/config/http/readTimeout")) {
            Long readTimeout = (Long) GlobalContext.zget("/config/http/readTimeout");
            loader.setReadTimeOut((int) readTimeout.longValue());
        }

        loader.setAccessLogEnabled(requestHandler.accessLoggingEnabled());

        // Every loader setting above must be applied before this call, because the framework is
        // built from those settings here.
        this.cf = loader.createChannelFramework();

        // start the chains if the appropriate port(s) were enabled
        // if the cfstartup call fails it stores the exception so we
        // can handle it later
        if (this.port > 0) {
            // The watcher is registered only after startChain succeeds. If the start fails, the
            // chain never reports a stop to the watcher.
            cfstartup(this.cf, "ZeroHTTPCFChain", this.httpWatcher);
        }

        if (this.sslport > 0) {
            cfstartup(this.cf, "ZeroHTTPSCFChain", this.httpsWatcher);
        }
    }

    /* ------------------------------------------------------------ */
    /**
     * Helper for starting a channel chain and handling any exceptions
     */
    private void cfstartup(ChannelFramework cf, String name, ChainWatcher watcher) {
        try {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "cfstartup",
                        "calling ChannelFramework startChain");
            }

            cf.startChain(name);
            // A chain that starts but fails on this call still counts as failed, and it has no
            // listener attached.
            cf.addChainEventListener(watcher, name);
        } catch (Exception e) {
            this.chainStartException = e;

            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "cfstartup", "ERROR_STARTING_CF",
                    e.getMessage(), e);
        }
    }

    /* ------------------------------------------------------------ */
    /**
     * Start the server and write out information about it
     */
    public void run() {

        if (this.chainStartException == null && this.zeroSSLConfigException == null) {
            String rootPath = (String) GlobalContext.zget("/config/root");
            // getPid never returns null; on failure it returns "unknown". That means the null
            // check below always passes, and the file may contain "unknown".
            String pid = getPid();

            // if an instance number has been provided a different pid
            // file path will be constructed
            if (GlobalContext.zcontains("/config/instanceNumber")) {
                Object instanceNumber = GlobalContext.zget("/config/instanceNumber");
                // When an instance number is set, the pid file and the start command file sit
                // under deployment/<instanceNumber>/.
                File startFile = new File(rootPath + "/deployment/" + instanceNumber
                        + "/commands/start");

                // Remove the instance's start command file if it can be written
                if (startFile.canWrite()) {
                    startFile.delete();
                }

                writePid(rootPath + "/deployment/" + instanceNumber + "/logs/zero.pid", pid);
            } else {
                writePid(rootPath + "/logs/zero.pid", pid);
            }

            // If a pid was obtained store the value under /config/id
            if (pid != null) {
                GlobalContext.zput("/config/id", pid);
            }

            if (port > 0) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "run", "HTTP_RUNNING",
                        new Object[] { rootPath, String.valueOf(port) });
            }

            if (sslport > 0) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "run", "HTTPS_RUNNING",
                        new Object[] { rootPath, String.valueOf(sslport) });
            }

            // The guard checks FINE, but the message itself is logged at INFO.
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.INFO, ZeroServer.CLASS_NAME, "run",
                        "Firing startDaemon event after CF startup");

            try {
                // DaemonManager fires startDaemon; a listener failure it rethrows is caught and
                // logged here, so it cannot stop the server.
                DaemonManager.start();
            } catch (Throwable t) {
                if (logger.isLoggable(Level.WARNING))
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "start",
                            "ERROR_FIRING_START_DAEMON_EVENT", t, t);
            }
        }

        else {
            if (chainStartException != null) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "ERROR_STARTING_SERVER",
                        chainStartException);

                throw new RuntimeException(chainStartException);
            } else {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "ERROR_STARTING_SERVER",
                        zeroSSLConfigException);

                throw new RuntimeException(zeroSSLConfigException);
            }
        }
    }

    /* ------------------------------------------------------------ */
    /**
     * Return a cross-platform pid. It tries to use a native process first and if that fails uses a
     * JVM proprietary property.
     * 
     * @return the obtained pid (or "unknown")
     */
    private static String getPid() {
        // Try to fetch PID using the native process library
        String result = "unknown";
        try {
            zero.management.nativ.process.Process thisProcess = ProcessFactory.createSelf();
            result = thisProcess.id();
        } catch (ProcessOpException ex) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getPid",
                    "UNABLE_TO_OBTAIN_PID_DIRECTLY", ex, ex);
            // fall back to the runtime name, which is usually "pid@host";
            // if that fails the default value stays the result
            RuntimeMXBean rmxBean = ManagementFactory.getRuntimeMXBean();
            String id = rmxBean.getName();
            int at = id == null ? 0 : id.indexOf("@");
            if (at > 0) {
                result = id.substring(0, at);
            }
        }
        return result;
    }

    /* ------------------------------------------------------------ */
    /**
     * Write the PID to the specified file path
     * 
     * @param pidFilePath
     *            path and file name of the pid file targeted for write
     * 
     * @param pid
     *            PID value to write to the pid file
     */
    private static void writePid(String pidFilePath, String pid) {
        FileOutputStream fos = null;
        try {
            File pidFile = new File(pidFilePath);

            File pidFileDir = pidFile.getParentFile();

            if (!pidFileDir.exists()) {
                pidFileDir.mkdirs();
            }

            fos = new FileOutputStream(pidFile);
            fos.write(pid.getBytes());
            pidFile.deleteOnExit();

            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "writePid", "PID_FILE_WRITTEN",
                        pidFile.getAbsolutePath());
            }
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "writePid", "PID_FILE_ERROR",
                    e.getMessage(), e);
            GlobalContext.zput("/config/exitCode", -1);
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "writePid", "PID_FILE_ERROR",
                            e.getMessage(), e);
                }
            }
        }
    }

    /* ------------------------------------------------------------ */
    /**
     * Start the server
     */
    public void start() {
        run();
    }

    /* ------------------------------------------------------------ */
    /**
     * Stops the server
     * 
     * @param timeout
     *            milliseconds to wait for active connections to drain
     */
    public void stop(int timeout) {

        String rootPath = (String) GlobalContext.zget("/config/root");

        // A negative timeout is clamped to 0, which makes the drain wait return false at once.
        if (timeout < 0) {
            timeout = 0;

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "cfstartup",
                        "timeout called with <0, set to 0");
            }
        }

        if (chainStartException == null && zeroSSLConfigException == null) {

            boolean httpEnabled = this.port > 0;
            boolean httpsEnabled = this.sslport > 0;

            // first stop the chains and report that the ports are no longer listening
            if (httpEnabled) {
                stopChain("ZeroHTTPCFChain", timeout);
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "run", "PORT_NO_LONGER_LISTENING",
                        new Object[] { rootPath, String.valueOf(this.port) });
            }

            if (httpsEnabled) {
                stopChain("ZeroHTTPSCFChain", timeout);
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "run", "PORT_NO_LONGER_LISTENING",
                        new Object[] { rootPath, String.valueOf(this.sslport) });
            }

            // now try to drain the connections
            boolean canEndEarly = this.zeroChannelWatcher
                    .waitForActiveConnectionsToDrain(timeout);

            // The second stop with a timeout of 0 ends the quiesce early once every connection has
            // closed.
            if (canEndEarly) {
                if (httpEnabled) {
                    stopChain("ZeroHTTPCFChain", 0);
                }

                if (httpsEnabled) {
                    stopChain("ZeroHTTPSCFChain", 0);
                }
            } else {
                handleErrantRequests();
            }

            // Now wait for the chain to stop so we can close
            // worker threads
            if (httpEnabled) {

                // This loop polls every second and has no upper bound. It ends only when the chain
                // reports a stop, or when an interrupt breaks it out of the loop.
                waitForChainToStop(this.httpWatcher);

                distroyChain("ZeroHTTPCFChain", this.httpWatcher);

                waitForChainToDestroy(this.httpWatcher);
            }

            if (httpsEnabled) {

                waitForChainToStop(this.httpsWatcher);

                distroyChain("ZeroHTTPSCFChain", this.httpsWatcher);

                waitForChainToDestroy(this.httpsWatcher);
            }
        }

        // destroy the channel framework
        ChannelLoader.destroyChannelFramework();

        // wake up a thread waiting on the lock
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /* ------------------------------------------------------------ */
    private void stopChain(String chainName, int timeout) {
        try {
            cf.stopChain(chainName, timeout);
        } catch (ChannelException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "ERROR_STOPPING_SERVER", e);
        } catch (ChainException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "ERROR_STOPPING_SERVER", e);
        }
    }

    /* ------------------------------------------------------------ */
    private void distroyChain(String chainName, ChainWatcher chainWatcher) {
        try {
            cf.destroyChain(chainName);
        } catch (ChannelException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "distroyChain",
                    "ERROR_STOPPING_SERVER", e);
        } catch (ChainException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "distroyChain",
                    "ERROR_STOPPING_SERVER", e);
        }

    }

    /* ------------------------------------------------------------ */
    /**
     * Block until the specified chain has been stopped
     * 
     * @param watcher
     *            ChainWatcher object to listen for chain stop
     */
    private void waitForChainToStop(ChainWatcher watcher) {
        try {

            if (watcher != null) {
                // The flag is read outside the monitor, and wait(1000) puts a ceiling on how long
                // a missed notify can delay noticing the change.
                while (!watcher.isStopped()) {
                    synchronized (watcher) {
                        watcher.wait(1000);
                    }
                }
            }
        } catch (InterruptedException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "waitForChainToStop",
                    "ERROR_STOPPING_SERVER", e);
        }
    }

    /* ------------------------------------------------------------ */
    /**
     * Block until the specified chain has been destroyed
     * 
     * @param watcher
     *            ChainWatcher object to listen for chain destroy
     */
    private void waitForChainToDestroy(ChainWatcher watcher) {
        try {
            if (watcher != null) {
                while (!watcher.isDestroyed()) {
                    synchronized (watcher) {
                        watcher.wait(1000);
                    }
                }
            }
        } catch (InterruptedException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "waitForChainToDestroy",
                    "ERROR_STOPPING_SERVER", e);
        }
    }

    /* ------------------------------------------------------------ */
    /**
     * Called when there are pending connections that will prevent the server from stopping in a
     * timely fashion
     */
    private void handleErrantRequests() {

        // Requests are still pending at shutdown. If the global context
        // asks for it, try to create a JVM dump so the threads causing
        // the problem can be inspected.
        boolean dumpThreads = (Boolean) GlobalContext.zget("/config/createDumpOnErrantRequest",
                Boolean.FALSE);

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "handleErrantRequests",
                    "At least one request thread did not complete within the stop timeout");
        }

        if (dumpThreads) {
            Class<?> dumpClass;

            try {

                // The dump is requested by reflection, so the class loads without this
                // JVM-specific API. Any failure, including the class being absent, is ignored.
                dumpClass = Class.forName("com.ibm.jvm.Dump");

                if (dumpClass != null) {
                    Method dumpMethod = dumpClass.getMethod("JavaDump");

                    if (dumpMethod != null) {
                        dumpMethod.invoke(null);
                    }
                }
            } catch (Exception ex) {
                // ignored: the JVM may not support creating a dump
            }
        }
    }

    private Map<String, String> getSSLMap() throws ZeroSSLConfigException {
        Map<String, String> sslmap = new HashMap<String, String>();

        String tstore = null;
        String tspassword = null;
        String tstype = null;

        String kstore = null;
        String kspassword = null;
        String kstype = null;

        // if we aren't provided with a client authentication value
        // make it a default of false
        String clientAuthentication = Boolean.FALSE.toString();

        if (GlobalContext.zcontains("/config/https/sslconfig#keyStore")) {
            kstore = (String) GlobalContext.zget("/config/https/sslconfig#keyStore");

            if (isRelative(kstore)) {
                String appHome = (String) GlobalContext.zget("/config/root");
                kstore = new File(appHome, kstore).toString();
            }
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSSLMap", "KEY_STORE_LOCATION_MISSING");

            throw new ZeroSSLConfigException("KEY_STORE_LOCATION_MISSING");
        }

        if (GlobalContext.zcontains("/config/https/sslconfig#keyStorePassword")) {
            kspassword = (String) GlobalContext.zget("/config/https/sslconfig#keyStorePassword");

            // The configured passwords are stored encoded and are decoded before being handed to
            // the channel.
            kspassword = XOREncoder.decode(kspassword);

        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSSLMap", "KEY_STORE_PASSWORD_MISSING");

            throw new ZeroSSLConfigException("KEY_STORE_PASSWORD_MISSING");
        }

        if (GlobalContext.zcontains("/config/https/sslconfig#keyStoreType")) {
            kstype = (String) GlobalContext.zget("/config/https/sslconfig#keyStoreType");
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSSLMap", "KEY_STORE_TYPE_MISSING");

            throw new ZeroSSLConfigException("KEY_STORE_TYPE_MISSING");
        }

        if (GlobalContext.zcontains("/config/https/sslconfig#trustStore")) {
            tstore = (String) GlobalContext.zget("/config/https/sslconfig#trustStore");

            if (isRelative(tstore)) {
                String appHome = (String) GlobalContext.zget("/config/root");
                tstore = new File(appHome, tstore).toString();
            }
        } else {
            tstore = kstore;

            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getSSLMap",
                    "TRUST_STORE_LOCATION_MISSING");
        }

        if (GlobalContext.zcontains("/config/https/sslconfig#trustStorePassword")) {
            tspassword = (String) GlobalContext.zget("/config/https/sslconfig#trustStorePassword");

            tspassword = XOREncoder.decode(tspassword);
        } else {
            tspassword = kspassword;
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getSSLMap",
                    "TRUST_STORE_PASSWORD_MISSING");
        }

        if (GlobalContext.zcontains("/config/https/sslconfig#trustStoreType")) {
            tstype = (String) GlobalContext.zget("/config/https/sslconfig#trustStoreType");
        } else {
            tstype = kstype;

            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getSSLMap", "TRUST_STORE_TYPE_MISSING");
        }

        if (GlobalContext.zcontains("/config/https/sslconfig#clientAuthentication")) {
            Boolean clientAuth = (Boolean) GlobalContext
                    .zget("/config/https/sslconfig#clientAuthentication");
            clientAuthentication = clientAuth.toString();
        }

        sslmap.put("com.ibm.ssl.trustStore", tstore);
        sslmap.put("com.ibm.ssl.keyStore", kstore);
        sslmap.put("com.ibm.ssl.trustStorePassword", tspassword);
        sslmap.put("com.ibm.ssl.trustStoreType", tstype);
        sslmap.put("com.ibm.ssl.keyStorePassword", kspassword);
        sslmap.put("com.ibm.ssl.keyStoreType", kstype);
        sslmap.put("com.ibm.ssl.clientAuthentication", clientAuthentication);
        // The security level is always set to "HIGH" and cannot be configured.
        sslmap.put("com.ibm.ssl.securityLevel", "HIGH");

        return sslmap;
    }

    /* ------------------------------------------------------------ */
    private static boolean isRelative(String path) {
        boolean result = false;

        if (path != null) {
            File f = new File(path);

            if (!f.isAbsolute()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns null when the key is absent, and callers treat null as "not configured".
     */
    private String getGCValue(String path) {
        if (GlobalContext.zcontains(path)) {
            return (String) GlobalContext.zget(path);
        }

        return null;
    }

    /***************************************************************************
     * Private classes
     **************************************************************************/

    /***************************************************************************
     * ChainWatcher
     * 
     * A ChainEventListener implementation which is used to determine when a chain was stopped or
     * destroyed
     * 
     **************************************************************************/
    private static class ChainWatcher implements ChainEventListener {

        private boolean chainStopped = false;
        private boolean chainDestroyed = false;

        public boolean isStopped() {
            return chainStopped;
        }

        public boolean isDestroyed() {
            return chainDestroyed;
        }

        public void chainDestroyed(ChainData chainData) {
            synchronized (this) {
                this.chainDestroyed = true;
                this.notify();
            }
        }

        public void chainInitialized(ChainData chainData) {
        }

        public void chainStarted(ChainData chainData) {
        }

        public void chainStopped(ChainData chainData) {
            synchronized (this) {
                this.chainStopped = true;
                this.notify();
            }
        }

        public void chainUpdated(ChainData chainData) {
        }
    }

    /***************************************************************************
     * ZeroChannelWatcher
     * 
     * A TCPConnectionListener implementation which is used to determine when an active connection
     * has dropped
     * 
     **************************************************************************/
    private static class ZeroChannelWatcher implements TCPConnectionListener {

        private int activeConnections = 0;

        public void increaseActiveConnections() {
            synchronized (this) {
                this.activeConnections++;
            }
        }

        public void decreaseActiveConnections() {
            synchronized (this) {
                // The counter must never go below 0. Reaching 0 wakes every thread waiting for the
                // drain.
                this.activeConnections--;

                if (this.activeConnections == 0) {
                    this.notifyAll();
                } else if (this.activeConnections < 0) {
                    throw new RuntimeException("active connections decreased below 0");
                }
            }
        }

        public boolean waitForActiveConnectionsToDrain(int timeout) {
            synchronized (this) {
                // Uses approximate time, so the deadline can be off by that clock's granularity.
                // With a timeout of 0, timeLeft is 0 and the method returns false even if no
                // connections are active.
                long endTime = QuickApproxTime.getRef().getApproxTime() + timeout;

                // wait until no connections remain or the timeout is hit
                while (true) {
                    try {
                        long timeLeft = endTime - QuickApproxTime.getRef().getApproxTime();

                        if (timeLeft <= 0) {
                            return false;
                        } else if (this.activeConnections == 0) {
                            return true;
                        } else {
                            this.wait(timeLeft);
                        }
                    } catch (InterruptedException ex) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                                "waitForActiveConnectionsToDrain", "ACTIVE_CONNECTIONS_WAIT_ERROR",
                                ex.getMessage(), ex);
                    }
                }
            }
        }
    }
}
