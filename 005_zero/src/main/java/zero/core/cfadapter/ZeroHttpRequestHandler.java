package zero.core.cfadapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Callback to service api server If channel framework is used, this is
 * sometimes redundant with ChannelFrameworkAdapter.
 */
public interface ZeroHttpRequestHandler {

  /**
   * Handles one request, writing the result into resp.
   */
  public void service(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp)
      throws IOException, NoSuchMethodException;

  public void addHeaders(ZeroHttpResponseImpl resp, boolean checkCors);

  public int getResponseStatus();

  public boolean accessLoggingEnabled();

  public void headersSent();

  /**
   * Throws FileNotFoundException when the request log file cannot be opened.
   */
  public RandomAccessFile openRequestLogFile()
      throws FileNotFoundException;
}
