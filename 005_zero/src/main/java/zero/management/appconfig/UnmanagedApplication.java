/*
 * Represents an application that can be observed but not controlled. start and stop log at FINE
 * and then always throw RuntimeException, and the status URL is simply the base URL.
 */
package zero.management.appconfig;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class UnmanagedApplication extends Application {
    private static final String CLASS_NAME =UnmanagedApplication.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    /**
     * Constructor
     * @param appHome root directory of the application, should be an absolute path name
     */
     public UnmanagedApplication(File appHome) {
        super(appHome);
    }

    @Override
    public void start() {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Start called on a non-managed app");
        // The FINE log runs before the throw, so traces record the attempt even though callers get
        // an unchecked exception.
        throw new RuntimeException("start not supported for UnmanagedApplications");
    }

    @Override
    public void stop() {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", "Stop called on a non-managed app");
        throw new RuntimeException("stop not supported for UnmanagedApplications");
    }

    @Override
    protected URL getStatusUrl() {
        // No self-application path is appended, unlike in the managed variant.
        return getBaseURL();
    }

}
