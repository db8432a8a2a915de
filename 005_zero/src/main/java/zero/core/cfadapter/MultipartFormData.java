/*
 * Parses a multipart/form-data request body from the request's input stream into request
 * parameters and temporary upload files. process takes the boundary from the Content-Type header
 * and skips to the first delimiter with findBoundary. For each part it reads header lines with
 * readLine up to a blank line, parses Content-Disposition with value, and copies the body byte by
 * byte until the next delimiter. Parts with a non-empty filename go to a temp file in the
 * configured tmpDir and are recorded in files; other fields are decoded as UTF-8 into
 * req.addParam. On malformed input or I/O failure it sets /request/status to 400 or 500, deletes
 * the recorded temp files and throws.
 */
package zero.core.cfadapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class MultipartFormData {

  private static final String CLASS_NAME = MultipartFormData.class
      .getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.core.cfadapter.messages");

  private static final String BOUNDARY_TAG = "boundary=";
  private static final int LF = 10;
  private static final int CR = 13;

  public static void process(ZeroHttpRequestImpl req, Map<String,String[]> params,
      Map<String,Map<String,String>[]> files) throws IOException {
    String tmpdir = (String)GlobalContext.zget("/config/tmpDir"); 
    String contentType = req.getContentType();
    // For "multipart/form-data; boundary=AaB03x" the boundary becomes "--AaB03x" and byteBoundary
    // "--AaB03x--" (10 bytes); an unquoted value runs up to the next ';' or the end.
    int boundaryBegin = contentType.indexOf(BOUNDARY_TAG);
    if (boundaryBegin == -1) {
      LogHelper.log(logger, Level.WARNING, CLASS_NAME, "process",
          "MISSING_BOUNDARY");
      return;
    }
    boundaryBegin += BOUNDARY_TAG.length();
    int boundaryEnd = -1;
    if (contentType.charAt(boundaryBegin) == '"') {
      boundaryBegin++;
      boundaryEnd = contentType.indexOf('"', boundaryBegin + 1);
      if (boundaryEnd == -1) {
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "process",
            "INVALID_BOUNDARY");
        return;
      }
    } else {
      boundaryEnd = contentType.indexOf(';', boundaryBegin);
      if (boundaryEnd == -1)
        boundaryEnd = contentType.length();
    }
    String boundary = "--" + contentType.substring(boundaryBegin, boundaryEnd);
    // The first length-2 bytes of byteBoundary are the ordinary delimiter, so one array serves
    // both the delimiter and the closing-delimiter match.
    byte byteBoundary[] = (boundary + "--").getBytes("ISO-8859-1");
    InputStream in = req.getInputStream();
    boolean lastPart = false;
    // Lines before the first delimiter are skipped; the delimiter line must be exactly the
    // boundary without the trailing "--".
    if (findBoundary(in, byteBoundary, byteBoundary.length - 2) == false) {
      GlobalContext.zput("/request/status", 400);
      throw new IOException("Missing initial multi-part boundary");
    }
    while (lastPart == false) {
      String name = null, filename = null;
      String content_type = null, content_disposition = null;
      // Each pass reads one header line; readLine returns null on the blank line ending the
      // headers, which starts the body copy.
      do {
        byte[] bytes = readLine(in);
        if (bytes == null) {
          if (content_disposition == null) {
            GlobalContext.zput("/request/status", 400);
            cleanup(files.values());
            throw new IOException("Missing content-disposition");
          }
          boolean form_data = false;
          // The regex splits only at semicolons followed by an even number of quotes, so a ';'
          // inside a quoted filename stays in its value.
          for (String part : content_disposition
              .split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String t = part.trim();
            String tl = t.toLowerCase();
            if (t.startsWith("form-data")) {
              form_data = true;
            } else if (tl.startsWith("name=")) {
              name = value(t);
            } else if (tl.startsWith("filename=")) {
              filename = value(t);
            }
          }
          if (!form_data || name == null || name.length() == 0)
            break; // from the 'do' loop
          OutputStream out = null;
          File file = null;
          try {
            Map<String, String> curFileInfo = null;
            if (filename != null && filename.length() > 0) {
              try {
                file = File.createTempFile("MultiPart", "", new File(tmpdir));
              } catch (IOException ie) {
                GlobalContext.zput("/request/status", 500);
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process",
                    "INVALID_TMP_DIR", tmpdir);
                throw ie;
              }
              out = new FileOutputStream(file);
              // A repeated field name grows its array by one slot, so files maps each name to the
              // infos of all its uploads in request order.
              Map<String, String>[] fileInfos = files.get(name);
              if (fileInfos == null) {
                fileInfos = (Map<String, String>[])new Map[1];
              } else {
                Map<String, String>[] newFileInfos =
                  (Map<String, String>[])new Map[fileInfos.length + 1];
                System.arraycopy(fileInfos, 0, newFileInfos, 0,
                    fileInfos.length);
                fileInfos = newFileInfos;
              }
              files.put(name, fileInfos);
              // The path is what cleanup deletes; Content-Type is null when the part sent none.
              curFileInfo = new HashMap<String, String>(3);
              curFileInfo.put("filename", filename);
              curFileInfo.put("path", file.getCanonicalPath());
              curFileInfo.put("Content-Type", content_type);
              fileInfos[fileInfos.length - 1] = curFileInfo;
            } else {
              out = new ByteArrayOutputStream();
            }
            // cr and lf hold a line ending not yet written: the CRLF before a delimiter belongs to
            // the delimiter, so it reaches out only once the next line proves not to be one.
            boolean cr = false, lf = false;
            for (;;) {
              int b = 0, c;
              // b counts the leading bytes of the line that match byteBoundary; c keeps the first
              // byte that did not match.
              while ((c = in.read()) != -1
                  && b >= 0
                  && b < byteBoundary.length
                  && c == byteBoundary[b]) {
                b++;
              }
              boolean nextcr = false;
              // b of length-2 is a delimiter and the full length is the closing one; either must
              // be followed by LF or CRLF. E.g. "--AaB03x--\r\n" gives b=10 and sets lastPart.
              if (b == byteBoundary.length - 2 || b == byteBoundary.length) {
                if (c == CR) {
                  nextcr = true;
                  c = in.read();
                }
                if (c == LF) {
                  lastPart = (b == byteBoundary.length);
                  break; // from the 'for' loop
                }
              }
              if (cr) {
                out.write(CR);
              }
              if (lf) {
                out.write(LF);
              }
              cr = lf = false;
              // A line that only starts like the boundary is data, so the matched prefix is
              // written back first.
              out.write(byteBoundary, 0, b);
              if (nextcr) {
                out.write(CR);
              }
              // A CR is held back until the next byte shows it is not part of the line ending; on
              // LF the loop stops with that CR still pending.
              while (c != LF && c != -1) {
                if (cr) {
                  out.write(CR);
                  cr = false;
                }
                if (c == CR) {
                  cr = true;
                } else {
                  out.write(c);
                }
                c = in.read();
              }
              // If the stream ends without a delimiter, the next header read in the outer loop
              // gets null with no Content-Disposition and fails with 400.
              if (c == -1) {
                break;
              }
              lf = true;
            }
          } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process",
                "MULTIPART_ERROR", ioe);
            GlobalContext.zput("/request/status", 500);
            cleanup(files.values());
            throw ioe;
          } finally {
            if (out != null) {
              out.close();
            }
          }
          // Only parts with no filename attribute arrive here; their bytes become a UTF-8 string
          // parameter.
          if (filename == null) {
            String value = ((ByteArrayOutputStream) out).toString("UTF-8");
            req.addParam(name, value);
          }
          break;
        } // if
        // Header names are compared in lower case and only Content-Disposition and Content-Type
        // are kept; lines without a colon are ignored.
        String line = new String(bytes, "UTF-8");
        int c = line.indexOf(':', 0);
        if (c > 0) {
          String key = line.substring(0, c).trim().toLowerCase();
          String value = line.substring(c + 1, line.length()).trim();
          if (key.equals("content-disposition")) {
            content_disposition = value;
          } else if (key.equals("content-type")) {
            content_type = value;
          }
        }
      } while (true);
    }
  }

  /**
   * Reads lines until one is exactly length bytes and matches byteBoundary's first length bytes; a
   * blank line also ends the search with false, since readLine reports it as null.
   */
  private static boolean findBoundary(InputStream in, byte[] byteBoundary,
      int length) throws IOException {
    byte[] line;
    while ((line = readLine(in)) != null) {
      if (line.length == length && compare(byteBoundary, line, length)) {
        return true;
      }
    }
    return false;
  }

  private static boolean compare(byte src[], byte target[], int length) {
    for (int i = 0; i < length; i++) {
      if (src[i] != target[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null-safe entry that deletes every temp file listed in files.
   */
  public static void cleanup(Map<String,Map<String,String>[]> files)
      throws IOException {
    if (files != null) {
      cleanup(files.values());
    }
  }

  private static void cleanup(Collection<Map<String,String>[]> allFileInfos) {
    for (Map<String,String>[] fileInfos : allFileInfos) {
      for (Map<String,String> fileInfo : fileInfos) {
        File upFile = new File(fileInfo.get("path"));
        upFile.delete();
      }  
    }
  }

  /**
   * Takes text after the first '='. Unquoted values stop at ';' or a space; quoted ones run to the
   * next quote, e.g. filename="a b.txt" gives a b.txt.
   */
  private static String value(String nameEqualsValue) {
    String value = nameEqualsValue.substring(nameEqualsValue.indexOf('=') + 1)
        .trim();
    int i = value.indexOf(';');
    if (i > 0 && !value.startsWith("\"")) {
      value = value.substring(0, i);
    }
    if (value.startsWith("\"")) {
      value = value.substring(1, value.indexOf('"', 1));
    } else {
      i = value.indexOf(' ');
      if (i > 0) {
        value = value.substring(0, i);
      }
    }
    return value;
  }

  /**
   * Buffer grows 256 bytes at a time; a trailing CR is dropped only before LF. An empty line and
   * end of stream both return null.
   */
  public static byte[] readLine(InputStream in) throws IOException {
    byte[] buf = new byte[256];
    int i = 0, ch = 0;
    for (;;) {
      ch = in.read();
      if (ch < 0 || ch == LF) {
        break;
      }
      if (i >= buf.length) {
        byte[] old_buf = buf;
        buf = new byte[old_buf.length + 256];
        System.arraycopy(old_buf, 0, buf, 0, old_buf.length);
      }
      buf[i++] = (byte) ch;
    }
    if (ch == LF && i > 0 && buf[i - 1] == CR) {
      i--;
    }
    if (i == 0) {
      return null; // no more bytes
    }
    byte[] old_buf = buf;
    buf = new byte[i];
    System.arraycopy(old_buf, 0, buf, 0, i);
    return buf;
  }

}
