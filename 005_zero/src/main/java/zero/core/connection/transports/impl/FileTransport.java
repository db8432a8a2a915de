/*
 * Maps connection operations onto a local file named by the request. connect reads the operation,
 * filename and first Content-Type from the global context. POST then appends and PUT overwrites
 * the request body into the file under a retried file lock, while DELETE removes the file and GET
 * and HEAD do nothing at this stage. respond must run afterwards on the same instance, since it
 * reads the fields connect set; it publishes Last-Modified and Content-Length and, for GET, a
 * locked input stream as the body. discard closes whichever stream is still held, and no failure
 * is thrown: each is stored as the response body.
 */
package zero.core.connection.transports.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.file.InternalFileLock;
import zero.core.utils.file.LockingFileInputStream;
import zero.core.utils.file.LockingFileOutputStream;
import zero.network.internal.http.channel.impl.HttpDateFormat;
import zero.util.ListFactory;

public class FileTransport implements Transport{

    private static final String CLASS_NAME = FileTransport.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME,Connection.class.getPackage().getName()
                    + ".messages");
    /**
     * A null default means getCharacterEncoding gets no fallback charset when the Content-Type
     * names none.
     */
    private static final String DEFAULT_CHARSET = null;

    public static final String FILE_KEY = "file";

    public static final String FILENAME = "filename";
    public static final String WRITE_TIMEOUT = "writeTimeout";
    public static final String READ_TIMEOUT = "readTimeout";
    /**
     * Only these five operations pass the check in connect; any other becomes an "Unsupported
     * operation" ConnectionException in the response body.
     */
    private static final List<Connection.Operation> SUPPORTED_OPERATIONS = ListFactory.create(Connection.Operation.GET,Connection.Operation.PUT,Connection.Operation.POST,Connection.Operation.DELETE,Connection.Operation.HEAD);

    /**
     * These three fields are set by connect and read by respond, so respond depends on connect
     * having run first.
     */
    private String contentType;
    private String filename;
    private Connection.Operation operation;

    /**
     * Kept open only when the caller streams the request body itself; otherwise doOutput closes
     * and clears it.
     */
    private LockingFileOutputStream bodyOutputStream = null;
    /**
     * Lock-holding stream handed out as the GET response body; discard closes it if it is still
     * set.
     */
    private LockingFileInputStream inputStream = null;


    /**
     * The flag marks connect as able to expose a request output stream, which doOutput does when
     * the body is the OUTPUTSTREAM marker.
     */
    @TransportProperties(supportsRequestOutputStream=true)
    public void connect() {
        final String METHOD="connect";

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "ENTRY: this:{0}", new Object[]{this});
        }

        Object opString = GlobalContext.zget("/connection/request/operation", null);

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} opString:{1}",  new Object[] { this, opString });
        }

        operation = Connection.toOperation(opString);

        if (!SUPPORTED_OPERATIONS.contains(operation)) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD, "CWPZC1150" , new Object[] {FILE_KEY,operation });
            setException(new ConnectionException("Unsupported operation: " + operation));
        } else {


            // Only POST and PUT carry a body to write; DELETE is handled in the else branch, and
            // GET and HEAD do their work in respond.
            boolean operationHasBody = operation == Connection.Operation.POST || operation == Connection.Operation.PUT;

            filename = getFileName();

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} filename:{1}", new Object[]{this, filename});
            }

             // Only the first Content-Type header value (#0) is used; it is trimmed here and
             // echoed back by respond.
             Object contentTypeHeader = GlobalContext.zget("/connection/request/headers/Content-Type#0",null);

            if (contentTypeHeader!=null) {
                contentType = contentTypeHeader.toString().trim();
            }


            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} contentType:{1}", new Object[]{this, contentType});
            }


            if (operationHasBody) {
                try {
                    // An IOException here, including a lock timeout, becomes the response body
                    // instead of propagating.
                    doOutput(operation);
                } catch (IOException e) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "this:{0} doOutput filename:{1} exception:{2}", new Object[]{this, filename, e}, e);
                    }
                    setException(e);
                }

            } else {
                if (operation == Connection.Operation.DELETE) {
                    try {
                        deleteFile (filename);

                    } catch (IOException e) {
                        if (_logger.isLoggable(Level.FINER)) {
                            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "this:{0} deleteFile filename:{1} exception:{2}", new Object[]{this, filename, e}, e);
                        }
                        setException(e);
                    }
                }

            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "EXIT: this:{0}", new Object[]{this});
        }

    }


    /**
     * Opens the target file under a lock, retrying until the write timeout, then either publishes
     * the open stream or writes and closes the request body.
     */
    private void doOutput(Connection.Operation operation) throws IOException {
    	final String METHOD="onConnect";

    	// POST appends to the existing file; PUT truncates and rewrites it.
    	boolean append = operation == Connection.Operation.POST;

    	File file = new File(filename);

        // Missing parent directories are created first so the stream can open a file in a new
        // directory; the mkdirs result is ignored.
        File parent = file.getParentFile();
        if (parent!=null) {
            parent.mkdirs();
        }

        IOException caughtException = null;

        // The timeout is in seconds with a default of 5; 5 gives 5000 ms, so with 100 ms sleeps
        // the loop makes about 50 lock attempts.
        int writeTimeout = ((Number) GlobalContext.zget("/connection/request/protocol/writeTimeout", 5)).intValue();
        long writeTimeoutMillis = writeTimeout * 1000;

        long startTimeMillis = System.currentTimeMillis();
        long currentTimeMillis = startTimeMillis;
        bodyOutputStream = new LockingFileOutputStream(file.getCanonicalPath(),append);

        boolean lockedOutputStream = false;

        // An IOException from one attempt is remembered and the loop keeps trying until the lock
        // succeeds or the time runs out.
        do {
            try {
                lockedOutputStream = bodyOutputStream.attemptFileLock();
            } catch (IOException io) {
                caughtException = io;
            }

            if (!lockedOutputStream) {
                try { Thread.sleep(100);} catch (InterruptedException e) {}
            }

            currentTimeMillis = System.currentTimeMillis();
        } while (!lockedOutputStream && (currentTimeMillis - startTimeMillis) < writeTimeoutMillis);

        // On timeout the stream is closed and cleared so discard has nothing left to close, and
        // the remembered IOException is thrown ahead of the generic message.
        if (!lockedOutputStream) {
            bodyOutputStream.close();
            bodyOutputStream = null;
            if (caughtException!=null) {
                throw caughtException;
            } else {
                throw new IOException("Failed to obtain locking OutputStream");
            }
        }


        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} bodyOutputStream:{1}", new Object[]{this, bodyOutputStream});
        }

        Object requestBody = GlobalContext.zget("/connection/request/body",null);

        // When the body is the OUTPUTSTREAM marker, the locked stream stays open and is published
        // for the caller to write, so it is closed only by that caller or by discard.
        if (ConnectionContextConstants.OUTPUTSTREAM.equals(requestBody)) {
        	GlobalContext.zput("/connection/request/outputStream",bodyOutputStream);
        } else {


            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD, "this:{0} requestBody:{1}", new Object[]{this, requestBody});
            }
            // The charset comes from the Content-Type captured in connect, with no default.
            String charset = MIMEUtilities.getCharacterEncoding(contentType, DEFAULT_CHARSET);

            DataUtilities.writeToOutputStream(bodyOutputStream, requestBody, charset);

            // Closing right after the write releases the file, and clearing the field keeps
            // discard from closing it a second time.
            bodyOutputStream.close();
            bodyOutputStream = null;
        }
    }

    private String getFileName() {
        String filename = null;

        Object fileObj = GlobalContext.zget("/connection/request/protocol/filename", null);
        if (fileObj!=null) {
            filename = fileObj.toString().trim();
        }

        if (filename==null) {
            Object targetObj = GlobalContext.zget("/connection/request/target",null);
            if (targetObj!=null) {
                filename = targetObj.toString();

                try {
                    filename = new URL(filename).getPath();
                } catch (MalformedURLException e) {
                    //OK we'll try and process it as is
                }

            }
        }
        if (filename!=null) {
            // The root defaults to "/", and a trailing slash is added when it is missing, so it
            // joins cleanly with the rest of the path.
            String appRoot = (String)GlobalContext.zget("/config/root", "/");

            if (appRoot.charAt(appRoot.length()-1)!='/') {
                appRoot = appRoot +'/';
            }

            // "/~/" is three characters and "~/" two, so each prefix is cut at its own length
            // before the root is prepended.
            if (filename.startsWith("/~/")) {
                filename = appRoot + filename.substring(3);
            } else {
                if (filename.startsWith("~/")) {
                    filename = appRoot + filename.substring(2);
                }
            }
        }
        return filename;
    }


    public void respond() {
        final String METHOD="respond";

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "ENTRY: this:{0}", new Object[]{this});
        }


        // The request Content-Type is echoed on the response for every operation.
        if (contentType!=null) {
            GlobalContext.zput("/connection/response/headers/Content-Type",ListFactory.create(contentType));
        }

        try {
            // GET opens the file under a read lock using the same 100 ms retry scheme as doOutput,
            // bounded by readTimeout in seconds with a default of 5.
            if (operation == Connection.Operation.GET) {
                File file = new File(filename);

                IOException caughtException = null;

                int readTimeout = ((Number) GlobalContext.zget("/connection/request/protocol/readTimeout", 5)).intValue();
                long readTimeoutMillis = readTimeout * 1000;

                long startTimeMillis = System.currentTimeMillis();
                long currentTimeMillis = startTimeMillis;
                inputStream = new LockingFileInputStream(file.getCanonicalPath());

                boolean lockedInputStream = false;

                do {
                    try {
                        lockedInputStream = inputStream.attemptFileLock();
                    } catch (IOException io) {
                        caughtException = io;
                    }

                    if (!lockedInputStream) {
                        try { Thread.sleep(100);} catch (InterruptedException e) {}
                    }

                    currentTimeMillis = System.currentTimeMillis();
                } while (!lockedInputStream && (currentTimeMillis - startTimeMillis) < readTimeoutMillis);

                // On timeout the stream is closed and cleared, and the remembered IOException is
                // thrown ahead of the generic message.
                if (!lockedInputStream) {
                        inputStream.close();
                        inputStream = null;
                        if (caughtException!=null) {
                            throw caughtException;
                        } else {
                            throw new IOException("Failed to obtain locking InputStream");
                        }
                    }

                // Last-Modified is formatted as an RFC 1123 date and Content-Length is the file
                // size; each header value is wrapped in a one-element list.
                GlobalContext.zput("/connection/response/headers/Last-Modified",ListFactory.create(HttpDateFormat.getRef().getRFC1123Time(new Date(file.lastModified()))));
                GlobalContext.zput("/connection/response/headers/Content-Length",ListFactory.create(file.length()));

                // The open locked stream becomes the body; the lock is held until that stream is
                // closed by its consumer or by discard.
                GlobalContext.zput("/connection/response/body",inputStream);
            } else {
                // Any operation other than GET and DELETE reports the file's metadata with a null
                // body; for a missing file, File.lastModified and length both return 0.
                if (operation != Connection.Operation.DELETE) {
                    File file = new File(filename);

                    GlobalContext.zput("/connection/response/headers/Last-Modified",ListFactory.create(HttpDateFormat.getRef().getRFC1123Time(new Date(file.lastModified()))));
                    GlobalContext.zput("/connection/response/headers/Content-Length",ListFactory.create(file.length()));
                }
                GlobalContext.zput("/connection/response/body",null);
            }
        } catch (IOException e) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "this:{0} exception:{1}", new Object[]{this, e}, e);
            }
            setException(e);
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "EXIT: this:{0}", new Object[]{this});
        }

    }


    /**
     * A missing file raises FileNotFoundException, which connect stores as the response body like
     * any other IOException.
     */
    private void deleteFile(String filename) throws FileNotFoundException,IOException {
         File file = new File(filename);

         if (file.exists()) {
             boolean deleted = false;
             // Deletion is refused while this VM still holds a lock on the file, for example an
             // unclosed GET response stream.
             if (InternalFileLock.isResourceLockedByThisVM(file.getCanonicalPath())) {
            	 throw new IOException("Unable to delete file since it is locked: "+file.getCanonicalPath());
             } else {
             	deleted = file.delete();
             	final String METHOD = "deleteFile";
             	if (_logger.isLoggable(Level.FINER)) {
             		LogHelper.log(_logger,Level.FINER,CLASS_NAME,METHOD,"this:{0} deleted:{1}", new Object [] {this,((deleted)?Boolean.TRUE:Boolean.FALSE)});
             	}
             	if (!deleted) {
             		throw new IOException("Unable to delete file: "+file.getCanonicalPath());
             	}
             }
         } else {
             throw new FileNotFoundException("Unable to find file: "+file.getCanonicalPath());
         }

    }

    /**
     * Closes any stream still held, logs close failures only at FINE, and clears the fields so a
     * second call does nothing.
     */
    public void discard() {
    	final String METHOD="discard";

    	if (_logger.isLoggable(Level.FINER)) {
    		LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "entering this:{0}", new Object[]{this});
    	}

    	if (bodyOutputStream!=null) {
    		try {
    			bodyOutputStream.close();
    		} catch (IOException io) {
    			if (_logger.isLoggable(Level.FINE)) {
    				LogHelper.log(_logger, Level.FINE, CLASS_NAME, METHOD, "this:{0} exception:{1}", new Object [] {this,io}, io);
    			}
    		}
    		bodyOutputStream = null;
    	}

    	if (inputStream!=null) {
    		try {
    			inputStream.close();
    		} catch (IOException io) {
    			if (_logger.isLoggable(Level.FINE)) {
    				LogHelper.log(_logger, Level.FINE, CLASS_NAME, METHOD, "this:{0} exception:{1}", new Object [] {this,io}, io);
    			}
    		}
    		inputStream = null;
    	}

    	if (_logger.isLoggable(Level.FINER)) {
    		LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD, "exiting this:{0}", new Object[]{this});
    	}

    }

    /**
     * Exceptions are reported by storing them as the response body rather than by throwing.
     */
    private final void setException (Exception e) {
    	GlobalContext.zput("/connection/response/body",e);
    }
}
