/*
 * Serves static files. On GET, an etag is built from the file's last-modified time and passed with
 * that time to PreconditionValidator. When the validator fails, it has already stored 304, 412 or
 * 400 in /request/status, and no body is written. Otherwise Cache-Control and Etag headers are
 * optionally added, and returnFile sets the Last-Modified, Content-Length and Content-Type headers
 * before copying bytes to the request's output stream. onRender sends the file with no checks, and
 * other methods get a 405.
 */
package zero.core.fileserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.etags.Etag;
import zero.core.etags.PreconditionValidator;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;
import zero.network.internal.http.channel.impl.HttpDateFormat;

/**
 * Returns a file in response to an HTTP GET
 * 
 */
public class FileServer {
	private static final String CLASS_NAME = FileServer.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.fileserver.messages");

	/**
	 * Send the file in response to a GET, honouring the conditional request headers
	 */
	public void onGET() {
		String path = (String) GlobalContext.zget("/event/path");
		// The event path is used directly as a file-system path.
		File f = new File(path);
		
		// Deal with caches/etags
		String etag = Etag.computeHashedValue(Long.toString(f.lastModified()));
		boolean valid = PreconditionValidator.validate(etag, new Date(f.lastModified()));
		if (valid) {
			try {
                // Set cache information unless a cache-control header has been set.
                if (!GlobalContext.zcontains("/request/headers/out/Cache-Control")) {
                    String extension = FileUtils.getFileExtension(f.getName());
                    if (extension != null) {
                        Number seconds = (Number) GlobalContext.zget("/config/fileserver/expires/" + extension, null);
                        if (seconds != null) {
                        	GlobalContext.zput("/request/headers/out/Cache-Control", "max-age=" + seconds.toString());
                        }
                    }
                }
				
				Boolean setEtag = (Boolean) GlobalContext.zget("/config/fileserver/setEtag");
				// A missing or false setting only omits the header, because the etag is still used
				// for validation above.
				if (setEtag != null && setEtag) {
					Etag.setEtagHeader(etag);
				}

				returnFile(f);
			} catch (IOException e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onGET",
						"UNABLE_OUTPUT_FILE", new Object[] { path, e.getMessage() }, e);
				// Write failures are logged and rethrown unchecked, so the caller sees the error.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Render the view by sending the file contents
	 */
	public void onRender() {
		String path = (String) GlobalContext.zget("/event/path");
		File f = new File(path);
		
		// Skips preconditions and cache headers, and only writes the file.
		try {
			returnFile(f);
		} catch (IOException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender",
					"UNABLE_OUTPUT_FILE", path, e);
			throw new RuntimeException(e);
		}
	}

	public void onPOST() {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					"onPOST", "HTTP method not allowed");
		}
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	public void onPUT() {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "onPUT", "HTTP method not allowed");
		}
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	public void onDELETE() {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "onDELETE", "HTTP method not allowedD");
		}
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	public static void returnFile(File f) throws IOException {
	    // All headers are put before the first write to the output stream.
	    GlobalContext.zput("/request/headers/out/Last-Modified",
	            HttpDateFormat.getRef().getRFC1123Time(new Date(f.lastModified())));
	    GlobalContext.zput("/request/headers/out/Content-Length", String.valueOf(f.length()));
		GlobalContext.zput("/request/headers/out/Content-Type",
		        MimeUtils.getContentTypeForFileExtension(FileUtils.getFileExtension(f.getName())));
        
        // The output stream belongs to the request and is not closed here. Only the file stream
        // and its channel are closed, in the finally block.
        OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
        FileInputStream fis = new FileInputStream(f);
        FileChannel channel = fis.getChannel();
        
        // Reads go through a 256-byte buffer, and each read's bytes are written from its backing
        // array until the channel returns -1.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        try {
	        int readSize = channel.read(buffer);
	        while (readSize != -1) {
                os.write(buffer.array(), 0, readSize);
                
	            readSize = channel.read(buffer);
	            buffer.flip();
	        }
	    } finally {
	        channel.close();
	        fis.close();
	    }
    }
}
