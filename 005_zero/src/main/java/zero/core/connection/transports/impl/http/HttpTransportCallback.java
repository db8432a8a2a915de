/*
 * Lets a sending thread block until an asynchronous channel operation reports success or failure,
 * within a time limit. The channel calls complete or error, which set the ready flag (and, on
 * failure, the cause) and wake any waiter. waitForResponse checks the same flag under the same
 * monitor, so a callback that arrives before the wait starts is not lost. The flag is never reset,
 * so an instance carries a single outcome. The sender argument is only logged.
 */
package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;
import zero.network.vendor.channel.InterChannelCallback;
import zero.network.vendor.channel.framework.VirtualConnection;

public class HttpTransportCallback implements InterChannelCallback {
	private static final String CLASS_NAME = HttpTransportCallback.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()+".messages");

	/**
	 * Milliseconds, because it is added to System.currentTimeMillis.
	 */
	private int waitTimeout;
	private boolean isResponseReady;
	private Throwable errorReason;
	
	public HttpTransportCallback(HttpTransportSender httpSender, int waitTimeout) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportCallback",
					"this:{0} httpSender:{1}", new Object[] { this, httpSender, waitTimeout });
		}
		this.waitTimeout = waitTimeout;
	}

	// @see zero.network.vendor.channel.InterChannelCallback#complete(zero.network.vendor.channel.framework.VirtualConnection)
	public synchronized void complete(VirtualConnection vc) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "complete",
					"this:{0} vc:{1}", new Object[] { this, vc });
		}
		isResponseReady = true;
		this.notifyAll();
	}

	// @see zero.network.vendor.channel.InterChannelCallback#error(zero.network.vendor.channel.framework.VirtualConnection, java.lang.Throwable)
	public synchronized void error(VirtualConnection vc, Throwable t) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "error",
					"this:{0} vc:{1} t:{2}", new Object[] { this, vc, t });
		}
		isResponseReady = true;
		errorReason = t;
		this.notifyAll();
	}
	
	public synchronized void waitForResponse()  throws IOException, ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "waitForResponse",
					"ENTRY this:{0} isResponseReady:{1}", new Object[] { this, isResponseReady });
		}
		
		// Absolute deadline, e.g. a waitTimeout of 3000 at clock 1000 gives 4000.
		long stopClock = System.currentTimeMillis() + waitTimeout;
		// Looping on the flag re-checks it after every wakeup, including spurious or interrupted
		// ones.
		while ( !isResponseReady)
		{
			long clock = System.currentTimeMillis();
			// The test is strict, so waiting continues until the clock passes the deadline.
			if (clock > stopClock) {
				// timeout
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "waitForResponse", "CWPZC1180");
				throw new ConnectionException("Timeout waiting for response.");
			}
			
			// wait releases this monitor, which lets complete or error run and set the flag.
			try {
				// wait for the remaining time, but at least 5 ms
				long timeout = Math.max(stopClock - clock, 5);
				// The 5 ms floor keeps the timeout from ever being 0, since wait(0) would block
				// until notified with no time limit.
				wait(timeout);
			}
			catch (InterruptedException e) {
				// ignored; keep waiting until a response arrives or the timeout expires
			}
		}
		// An IOException cause is rethrown unchanged. Any other cause is wrapped in a
		// ConnectionException that keeps it as the cause.
		if (errorReason != null) {
			
			if (errorReason instanceof IOException)
				throw (IOException)errorReason;
			else
				throw new ConnectionException("Exception: " + errorReason.toString(), errorReason);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "waitForResponse",
					"EXIT this:{0} isResponseReady:{1}", new Object[] { this, isResponseReady });
		}
	}

}
