/*
 * Performs Ivy's URL lookups, reads and downloads with configured connect and read timeouts, once
 * initializeHandler has installed an instance as the registry default. Each request opens a
 * connection through open, accepts an HTTP reply only with status 200 through checkStatus, and
 * releases the connection through disconnect in a finally block. Failures go to Report:
 * checkStatus reports a non-200 status itself and the caller then raises StatusException, which
 * the catch blocks recognise so they do not report it a second time.
 */
package zero.cli.tasks.repo.management;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.util.CopyProgressListener;
import org.apache.ivy.util.FileUtil;
import org.apache.ivy.util.Message;
import org.apache.ivy.util.url.BasicURLHandler;
import org.apache.ivy.util.url.URLHandlerRegistry;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;
import zero.core.logging.LogHelper;

/**
 * Ivy's URL handler with the connect and read timeouts of the local properties. Failed requests
 * are recorded in the error reports of the module being resolved, or of the listing.
 */
public class ZeroURLHandler extends BasicURLHandler {

    private static final String CLASS_NAME = ZeroURLHandler.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * A response status other than 200, already recorded by checkStatus.
     */
    private static final class StatusException extends IOException {
        private static final long serialVersionUID = 7160381475325367095L;

        private StatusException(URL url) {
            super("The HTTP response code for " + url + " did not indicate a success.");
        }
    }

    /**
     * Milliseconds used when a caller passes no positive timeout of its own; 0 means waiting
     * without limit.
     */
    private final int connectTimeout;

    private final int readTimeout;

    public ZeroURLHandler(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Installs a handler as Ivy's default, with http.connect.timeout and http.read.timeout (in
     * milliseconds, 0 or unset means no timeout) read from the repository's local properties.
     */
    public static void initializeHandler(Repository repository) throws CliException {
        URLHandlerRegistry.setDefault(new ZeroURLHandler(getTimeout(repository, Repository.HTTP_CONNECT_TIMEOUT),
                getTimeout(repository, Repository.HTTP_READ_TIMEOUT)));
    }

    /**
     * Unset gives 0, " 5000 " gives 5000 after trimming, and a non-number such as "5s" is logged
     * at FINE and also gives 0.
     */
    private static int getTimeout(Repository repository, String key) throws CliException {
        String value = repository.getLocalProperty(key);
        try {
            return (value == null) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, "getTimeout", "ignoring {0}={1}", new Object[] { key, value });
            return 0;
        }
    }

    public URLInfo getURLInfo(URL url, int timeout) {
        URLConnection con = null;
        try {
            con = open(url, timeout);
            if (con instanceof HttpURLConnection) {
                // Only headers are requested when the handler is set to HEAD; otherwise the
                // connection's default GET request is sent.
                if (getRequestMethod() == REQUEST_METHOD_HEAD) {
                    ((HttpURLConnection) con).setRequestMethod("HEAD");
                }
                // A non-200 status falls through to UNAVAILABLE without an exception, because
                // checkStatus has already made its report.
                if (checkStatus(url, con)) {
                    return new URLInfo(true, con.getContentLength(), con.getLastModified()) {};
                }
            } else if (con.getContentLength() > 0) {
                // For other protocols such as file:, a resource counts as available only with a
                // positive length, so an empty file is UNAVAILABLE.
                return new URLInfo(true, con.getContentLength(), con.getLastModified()) {};
            }
        } catch (IOException ex) {
            // An I/O failure is logged through Ivy and reported for the current module, and the
            // lookup answers UNAVAILABLE instead of throwing.
            Message.error("Server access Error: " + ex.getMessage() + " url=" + url);
            Report.reportError(Level.WARNING, url, ex);
        } finally {
            disconnect(con);
        }
        return UNAVAILABLE;
    }

    public InputStream openStream(URL url) throws IOException {
        URLConnection con = null;
        InputStream in = null;
        try {
            // A timeout of 0 makes open use the configured connect timeout.
            con = open(url, 0);
            if (!checkStatus(url, con)) {
                throw new StatusException(url);
            }
            in = con.getInputStream();
            // The whole body is read into memory so that the connection can be released in finally
            // before the caller reads the returned stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out, null);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException ex) {
            // Other I/O failures are reported both for the module and for the listing, keyed by
            // the URL text.
            if (!(ex instanceof StatusException)) {
                Report.reportError(Level.WARNING, url, ex);
                Report.reportListError(Level.WARNING, url.toString(), ex);
            }
            throw ex;
        } finally {
            if (in != null) {
                in.close();
            }
            disconnect(con);
        }
    }

    public void download(URL src, File dest, CopyProgressListener l) throws IOException {
        URLConnection con = null;
        try {
            con = open(src, 0);
            if (!checkStatus(src, con)) {
                throw new StatusException(src);
            }
            // A length of -1 means the server sent none, and the size check below is skipped.
            int contentLength = con.getContentLength();
            FileUtil.copy(con.getInputStream(), dest, l);
            // With a length of 1000 but 900 bytes written, the partial file is deleted, and the
            // catch below reports the IOException before rethrowing it.
            if (dest.length() != contentLength && contentLength != -1) {
                dest.delete();
                throw new IOException("Downloaded file size doesn't match expected Content Length for " + src
                        + ". Please retry.");
            }
            // The server's modification time is copied only when it is known, that is, positive.
            if (con.getLastModified() > 0) {
                dest.setLastModified(con.getLastModified());
            }
        } catch (IOException ex) {
            if (!(ex instanceof StatusException)) {
                Report.reportError(Level.WARNING, src, ex);
            }
            throw ex;
        } finally {
            disconnect(con);
        }
    }

    private URLConnection open(URL url, int timeout) throws IOException {
        URLConnection con = normalizeToURL(url).openConnection();
        con.setRequestProperty("User-Agent", "Apache Ivy/" + Ivy.getIvyVersion());
        // A positive timeout from the caller, such as 3000 passed to getURLInfo, overrides the
        // configured connect timeout; the read timeout always comes from the constructor.
        con.setConnectTimeout((timeout > 0) ? timeout : connectTimeout);
        con.setReadTimeout(readTimeout);
        return con;
    }

    /**
     * True for HTTP 200 and for other protocols; any other status is recorded for the current module.
     */
    private boolean checkStatus(URL url, URLConnection con) throws IOException {
        if (con instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) con).getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Message.verbose("HTTP response status: " + status + " url=" + url);
                Report.reportError(Level.WARNING, url, con, status);
                return false;
            }
        }
        return true;
    }

    /**
     * Reading the header of a file: URL opens a stream that must be closed.
     */
    private void disconnect(URLConnection con) {
        if (con instanceof HttpURLConnection) {
            ((HttpURLConnection) con).disconnect();
        } else if (con != null && "file".equals(con.getURL().getProtocol())) {
            try {
                con.getInputStream().close();
            } catch (IOException ex) {
                // ignored
            }
        }
    }
}
