/*
 * Handles one resource event by reading the request from GlobalContext, running a list, retrieve,
 * create, update or delete on a Collection, and writing the status, headers and a rendered JSON or
 * Atom view back into the same context. dispatch first fills the /request/zrm zone with the type
 * name, member URI prefix and collection URI. It then picks a handler by event name and turns the
 * resource exceptions it catches into 404, 400 or 500 responses. Request values such as format,
 * event name, member id and resource URI are read lazily and cached in instance fields. List and
 * retrieve compare a computed tag with the conditional request headers and answer 304 when they
 * are equal.
 */
package zero.resource.event;

import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

import zero.core.context.GlobalContext;
import zero.core.etags.Etag;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;
import zero.resource.Collection;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.conditions.Condition;
import zero.resource.conditions.SqlProvider;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.DataStreamException;
import zero.resource.exceptions.MalformedConditionException;
import zero.resource.exceptions.MemberDoesNotExistException;
import zero.resource.exceptions.TypeDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.format.Atom;
import zero.resource.format.Json;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.ListFactory;

public class ResourceEventHandler {
  private static final String CLASS_NAME = ResourceEventHandler.class
      .getCanonicalName();
  /**
   * The logger is bound to the zero.resource.messages bundle. Every entering/exiting trace below
   * is guarded by a FINER check, so argument arrays are not built when tracing is off.
   */
  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.resource.messages");
  /**
   * Static, so it is shared by every handler instance; setOutgoingTag is the only method that
   * reads it.
   */
  private static Boolean tagCaching = true;

  /**
   * Per-instance caches of request values. Each getter stores the first value that passes
   * Truth.check and returns it from then on, so later changes to the context are not seen by this
   * instance; while a field fails the check, the getter reads GlobalContext again.
   */
  private String format = null;
  private String eventName = null;
  private String memberId = null;
  private String resourceId = null;
  private String acceptsHeader = null;
  private String contentTypeHeader = null;
  private Map<String, String> parameters;
  /**
   * Format table from /config/resource/http/formats: each format name maps to a spec whose
   * "mime-types" entry is a list of MIME type strings.
   */
  private Map<String, Map<String, Object>> formats;
  private Writer writer;
  private InputStream inputStream;

  /**
   * Used when the request has no order_by parameter: Atom output gets "-updated" and any other
   * format gets an empty list, which onList passes to setOrderBy only if Truth.check accepts it.
   */
  private List<String> getDefaultOrderBy() {
    final String METHOD_NAME = "getDefaultOrderBy";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    List<String> result;
    if ("atom".equals(getFormat())) {
      result = ListFactory.create("-updated");
    } else {
      result = Collections.<String> emptyList();
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  /**
   * Loads the format table on first use and keeps it once it passes Truth.check.
   */
  private Map<String, Map<String, Object>> getFormats() {
    final String METHOD_NAME = "getFormat";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    Map<String, Map<String, Object>> result;
    if (Truth.check(formats)) {
      result = formats;
    } else {
      result = (Map<String, Map<String, Object>>) GlobalContext
          .zget("/config/resource/http/formats");
      formats = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  /**
   * resolveSupportedFormat never returns null, because it falls back to "json", so the result is
   * cached after the first call.
   */
  private String getFormat() {
    final String METHOD_NAME = "getFormat";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String result;
    if (Truth.check(format)) {
      result = format;
    } else {
      // The list order is the priority order: an explicit format_as parameter wins over Accept,
      // and Accept wins over Content-Type.
      List<String> uris = ListFactory.create("/request/params/format_as",
          "/request/headers/in/Accept", "/request/headers/in/Content-Type");
      result = resolveSupportedFormat(uris);
      format = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  /**
   * For each context path in turn, the value found there is first tried as a format name and then
   * as a MIME type in each format's list. For example, if the table held "json" with mime-types
   * ["application/json"], a format_as of "json" matches at once, while an Accept of
   * "application/json" fails the key lookup but matches the list and also yields "json".
   */
  private String resolveSupportedFormat(List<String> gcUris) {
    final String METHOD_NAME = "resolveSupportedFormat";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, gcUris);
    Map<String, Map<String, Object>> formats = getFormats();
    String format = null;
    for (String uri : gcUris) {
      // The whole header string is compared. An Accept value that lists several types matches only
      // if some mime-types list holds that exact string.
      String key = (String) GlobalContext.zget(uri);
      Object value = formats.get(key);
      if (Truth.check(value)) {
        format = key;
        break;
      } else {
        // The scan follows the table's own iteration order, and the first format whose list
        // contains the value wins.
        for (Map.Entry<String, Map<String, Object>> entry : formats.entrySet()) {
          String formatKey = entry.getKey();
          Map<String, Object> f = entry.getValue();
          List<String> mimeTypes = (List<String>) f.get("mime-types");
          if (mimeTypes.contains(key)) {
            format = formatKey;
            break;
          }
        }
      }
      // Stops at the first path that produced a format, so lower-priority paths are not consulted.
      if (Truth.check(format)) {
        break;
      }
    }
    // When no path matches, the request is treated as JSON.
    if (!Truth.check(format)) {
      format = "json";
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, format);
    return format;
  }

  private String getEventName() {
    final String METHOD_NAME = "getEventName";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String result;
    if (Truth.check(eventName)) {
      result = eventName;
    } else {
      // dispatch compares this value against "list", "retrieve", "create", "update" and "delete".
      result = (String) GlobalContext.zget("/event/_name");
      eventName = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private String getMemberId() {
    final String METHOD_NAME = "getMemberId";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String result;
    if (Truth.check(memberId)) {
      result = memberId;
    } else {
      // Only the first collectionInfo entry is consulted.
      result = (String) GlobalContext.zget("/event/collectionInfo#0/memberId");
      memberId = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private String getResourceUri() {
    final String METHOD_NAME = "getResourceUri";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String result;
    if (Truth.check(resourceId)) {
      result = resourceId;
    } else {
      // build whole URL
      result = String.valueOf((Object) GlobalContext.zget("/request/scheme"));
      result += "://";
      result += GlobalContext.zget("/request/serverName");
      // equals(80) autoboxes the literal, so it compares values rather than references.
      Integer port = (Integer) GlobalContext.zget("/request/serverPort");
      if (!port.equals(80)) {
        result += ":" + port;
      }
      result += GlobalContext.zget("/request/uri");
      // This URL is the key for getStoredEtag lookups and the uri that the read handlers pass to
      // setOutgoingTag.
      resourceId = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private String getAcceptsHeader() {
    final String METHOD_NAME = "getAcceptsHeader";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String result;
    if (Truth.check(acceptsHeader)) {
      result = acceptsHeader;
    } else {
      result = (String) GlobalContext.zget("/request/headers/in/Accept");
      acceptsHeader = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private String getContentTypeHeader() {
    final String METHOD_NAME = "getContentTypeHeader";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String result;
    if (Truth.check(contentTypeHeader)) {
      result = contentTypeHeader;
    } else {
      result = (String) GlobalContext.zget("/request/headers/in/Content-Type");
      contentTypeHeader = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  /**
   * Builds a map of parameter name to value in the order zlist returns the names.
   * getQueryConditions chains its conditions in that same order.
   */
  private Map<String, String> getParameters() {
    final String METHOD_NAME = "getParameters";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    Map<String, String> params;
    if (Truth.check(parameters)) {
      params = parameters;
    } else {
      params = new LinkedHashMap<String, String>();
      List<String> paths = (List<String>) GlobalContext.zlist("/request/params",
          false);
      // Each listed name is read back individually, and its value is cast to String.
      for (String path : paths) {
        String value = (String) GlobalContext.zget("/request/params/" + path);
        params.put(path, value);
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, params);
    return params;
  }

  /*******************************************************************************
   * Output functions
   *******************************************************************************
   */

  private void setLocationHeader(String uri) {
    // onCreateOk uses this to point the client at the newly created member.
    final String METHOD_NAME = "setLocationHeader";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, uri);
    GlobalContext.zput("/request/headers/out/Location", uri);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /**
   * Takes the first MIME type listed for the resolved format. If that list fails Truth.check, a
   * DataFormatException is thrown, which dispatch turns into a 500. The finally block keeps the
   * exit trace on that path.
   */
  @SuppressWarnings("unchecked")
  private void setContentTypeHeaderOut() {
    final String METHOD_NAME = "setContentTypeHeaderOut";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    String format = getFormat();
    Map<String, Map<String, ?>> formats = (Map<String, Map<String, ?>>) GlobalContext
        .zget("/config/resource/http/formats");
    Map<String, ?> formatSpec = formats.get(format);
    List<String> mimeTypes = (List<String>) formatSpec.get("mime-types");
    try {
      if (Truth.check(mimeTypes)) {
        String mimeType = mimeTypes.get(0);
        GlobalContext.zput("/request/headers/out/Content-Type", mimeType);
      } else {
        throw new DataFormatException(Messages.___2("NO_MIMETYPE", format));
      }
    } finally {
      if (logger.isLoggable(Level.FINER))
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
  }

  /**
   * Stores the status only; nothing is rendered.
   */
  private void setStatus(Integer code) {
    final String METHOD_NAME = "setStatus";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, code);
    GlobalContext.zput("/request/status", code);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /**
   * With a message, switches the view to "error", stores the message and renders at once. A
   * message that fails Truth.check leaves only the status.
   */
  private void setStatus(Integer code, String errorMessage) {
    final String METHOD_NAME = "setStatus";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME,
          new Object[] { code, errorMessage });
    setStatus(code);
    if (Truth.check(errorMessage)) {
      GlobalContext.zput("/request/view", "error");
      GlobalContext.zput("/request/error/message", errorMessage);
      ViewEngine.render();
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /**
   * Same flow for non-string payloads. onBadRequest(Object) reaches it with whatever
   * ValidationException.getMessages returns.
   */
  private void setStatus(Integer code, Object errorObject) {
    final String METHOD_NAME = "setStatus";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME,
          new Object[] { code, errorObject });
    setStatus(code);
    if (Truth.check(errorObject)) {
      GlobalContext.zput("/request/view", "error");
      GlobalContext.zput("/request/error/message", errorObject);
      ViewEngine.render();
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);

  }

  private Writer getWriter() {
    final String METHOD_NAME = "getWriter";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    Writer result;
    if (Truth.checkNotNull(writer)) {
      result = writer;
    } else {
      result = (Writer) GlobalContext.zget("/request/writer", null);
      writer = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  /**
   * Supplies the request body that getMemberFromInput parses, read from /request/input with a null
   * default.
   */
  private InputStream getInputStream() {
    final String METHOD_NAME = "getWriter";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    InputStream result;
    if (Truth.checkNotNull(writer)) {
      result = inputStream;
    } else {
      result = (InputStream) GlobalContext.zget("/request/input", null);
      inputStream = result;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private void setOutput(Member data) {
    final String METHOD_NAME = "setOutput";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    // Members go to the JSON slot and the "JSON" view, and the view renders immediately. Status
    // and headers must therefore already be in the context when this is called.
    GlobalContext.zput("/request/json/output", data);
    GlobalContext.zput("/request/view", "JSON");
    ViewEngine.render();
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  private void setOutput(List<Member> data) {
    final String METHOD_NAME = "setOutput";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    GlobalContext.zput("/request/json/output", data);
    GlobalContext.zput("/request/view", "JSON");
    ViewEngine.render();
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  private void setOutput(Entry data) {
    final String METHOD_NAME = "setOutput";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    // Atom objects use a separate slot and the "atom" view, and also render immediately.
    GlobalContext.zput("/request/atom/output", data);
    GlobalContext.zput("/request/view", "atom");
    ViewEngine.render();
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  private void setOutput(Feed data) {
    final String METHOD_NAME = "setOutput";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    GlobalContext.zput("/request/atom/output", data);
    GlobalContext.zput("/request/view", "atom");
    ViewEngine.render();
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /*******************************************************************************
   * Tag helper functions
   *******************************************************************************
   */

  private void setStoredEtag(String format, Map.Entry<?, ?> m) {
    final String METHOD_NAME = "setStoredEtag";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { format, m });
    GlobalContext.zput("/tmp/storage/" + format + "/" + m.getKey(), m.getValue());
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /**
   * Reads a tag from /tmp/storage/<format>/<key>; with format json and key U the path is
   * /tmp/storage/json/U. isEtagMatch(String) is the only caller shown.
   */
  private Object getStoredEtag(String format, Object k) {
    final String METHOD_NAME = "getStoredEtag";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { format, k });
    Object result = GlobalContext.zget("/tmp/storage/" + format + "/" + k);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private String getIfMatch() {
    final String METHOD_NAME = "getIfMatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // Not cached: the header is read from the context on every call.
    String result = (String) GlobalContext.zget("/request/headers/in/If-Match");
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private Object getIfNoneMatch() {
    final String METHOD_NAME = "getIfNoneMatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // Returned as Object; both list/member isEtagMatch overloads cast it to String.
    Object result = GlobalContext.zget("/request/headers/in/If-None-Match");
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private void setEtag(String tag) {
    final String METHOD_NAME = "setEtag";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, tag);
    GlobalContext.zput("/request/headers/out/ETag", tag);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /*******************************************************************************
   * Event handling
   *******************************************************************************
   */

  public static void setupRequestZone() {
    // Fills /request/zrm defaults only for keys that are not already present, so values placed
    // there earlier are kept. The type name defaults to the collection name of the first
    // collectionInfo entry.
    final String METHOD_NAME = "setupRequestZone";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    if (!GlobalContext.zcontains("/request/zrm/typeName")) {
      GlobalContext.zput("/request/zrm/typeName",
          GlobalContext.zget("/event/collectionInfo#0/collection"));
    }
    boolean doMemberPrefix = GlobalContext
        .zcontains("/request/zrm/memberPrefix");
    boolean doCollectionUri = GlobalContext
        .zcontains("/request/zrm/collectionUri");
    // The scheme/host/port prefix is built only when at least one of the two URI keys is missing.
    // Port 80 is left out, as in getResourceUri.
    if ((!doCollectionUri || !doMemberPrefix)) {
      final String collection = (String) GlobalContext
          .zget("/event/collectionInfo#0/collection");
      String uriPrefix = String.valueOf((Object) GlobalContext.zget("/request/scheme"));
      uriPrefix += "://" + GlobalContext.zget("/request/serverName");
      Integer port = (Integer) GlobalContext.zget("/request/serverPort");
      if (!port.equals(80)) {
        uriPrefix += ":" + port;
      }
      /*
       * Member Uri prefix
       */
      if (!doMemberPrefix) {
        final String memberPrefix = uriPrefix
            + GlobalContext.zget("/request/uri");
        // Keeps the text before the first occurrence of the collection name and appends the name
        // again. With collection "items" and a URL ending "/app/items/7", the prefix ends
        // "/app/items". If the name does not occur, segments[0] is the whole URL and the name is
        // appended to it. split reads its argument as a regular expression.
        String[] segments = memberPrefix.split(collection);
        GlobalContext.zput("/request/zrm/memberPrefix", segments[0] + collection);
      }
      /*
       * Collection Uri
       */
      if (!doCollectionUri) {
        // The collection URI is the full request URL as it stands, including any member segment.
        final String uri = uriPrefix + GlobalContext.zget("/request/uri");
        GlobalContext.zput("/request/zrm/collectionUri", uri);
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  public void dispatch() {
    final String METHOD_NAME = "dispatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // Runs outside the try, so exceptions from zone setup are not mapped to a status here.
    setupRequestZone();
    try {
      final String typeName = (String) GlobalContext
          .zget("/request/zrm/typeName");
      Collection collection = new Collection(typeName);
      String eventName = getEventName();
      // An unknown or missing event name falls through to a 405.
      if ("list".equals(eventName)) {
        onList(collection);
      } else if ("retrieve".equals(eventName)) {
        onRetrieve(collection);
      } else if ("create".equals(eventName)) {
        onCreate(collection);
      } else if ("update".equals(eventName)) {
        onUpdate(collection);
      } else if ("delete".equals(eventName)) {
        onDelete(collection);
      } else {
        onMethodNotSupported();
      }
    } catch (TypeDoesNotExistException e) {
      if (logger.isLoggable(Level.FINE))
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
            "TYPE_DOES_NOT_EXIST", e);
      onNotFound(e.getMessage());
    } catch (MemberDoesNotExistException e) {
      if (logger.isLoggable(Level.FINE))
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
            "MEMBER_DOES_NOT_EXIST_2", e);
      onNotFound(e.getMessage());
    } catch (DataParseException e) {
      if (logger.isLoggable(Level.WARNING))
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
            "DATA_PARSE_ERROR", e);
      onBadRequest(e.getMessage());
    } catch (DataFormatException e) {
      if (logger.isLoggable(Level.WARNING))
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
            "FORMATTING_ERROR", e);
      onServerError(e.getMessage());
    } catch (DataStreamException e) {
      if (logger.isLoggable(Level.WARNING))
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
            "STREAMING_ERROR", e);
      onServerError(e.getMessage());
    } catch (ValidationException e) {
      if (logger.isLoggable(Level.FINE))
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
            "VALIDATION_UNSUCCESSFUL", e);
      // Passes getMessages rather than getMessage, so the error view can receive the collected
      // validation messages.
      onBadRequest(e.getMessages());
    } catch (MalformedConditionException e) {
      if (logger.isLoggable(Level.FINE))
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
            "REQUEST_QUERY_BAD", e);
      onBadRequest(e.getMessage());
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onList(Collection collection) {
    final String METHOD_NAME = "onList";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, collection);
    List<Member> data = null;
    final String resourceUri = getResourceUri();
    // First check: an If-Match header equal to the tag stored for this URL answers 304 before any
    // query runs.
    if (isEtagMatch(resourceUri)) {
      onTagMatch();
    } else {
      Map<String, String> params = getParameters();
      // Every non-reserved parameter becomes a filter. No filter is set when q is null.
      SqlProvider q = getQueryConditions(params);
      if (Truth.checkNotNull(q)) {
        collection.setMemberFilters(q);
      }
      List<String> o = getOrderByList(params);
      if (Truth.check(o)) {
        collection.setOrderBy(o);
      }
      List<Integer> p = getPagingInfo(params);
      if (Truth.checkNotNull(p)) {
        // p holds [start, count]. limit returns a Collection that replaces the local one, so
        // list() runs on the limited result.
        collection = collection.limit(p.get(0), p.get(1));
      }
      data = collection.list();
      // Second check, on the fetched members. When the tags differ, isEtagMatch has already
      // written the new ETag.
      if (isEtagMatch(resourceUri, data)) {
        onTagMatch();
      } else {
        // onListOk runs before setOutputByType so status and Content-Type are already in the
        // context when the view renders.
        onListOk();
        setOutputByType(data, collection);
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onRetrieve(Collection collection) {
    final String METHOD_NAME = "onRetrieve";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, collection);
    final String resourceUri = getResourceUri();
    // Same two checks as onList: the stored tag against If-Match first, then the fetched data
    // against If-None-Match.
    if (isEtagMatch(resourceUri)) {
      onTagMatch();
    } else {
      String memberId = getMemberId();
      // A MemberDoesNotExistException raised here reaches dispatch and becomes a 404.
      Member data = collection.retrieve(memberId);
      if (isEtagMatch(resourceUri, data.tagData())) {
        onTagMatch();
      } else {
        onRetrieveOk();
        setOutputByType(data);
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onDelete(Collection collection) {
    final String METHOD_NAME = "onDelete";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, collection);
    final String resourceUri = getResourceUri();
    // onEtagNotMatch returns false, so the delete always proceeds.
    if (onEtagNotMatch(resourceUri)) {
      onTagMismatch();
    } else {
      // A false result from delete becomes a 404 carrying the DELETE_UNSUCCESSFUL message.
      if (collection.delete(getMemberId())) {
        onDeleteOk();
      } else {
        onNotFound(Messages.__("DELETE_UNSUCCESSFUL"));
      }
    }
    resetTag(resourceUri);
    resetTag("/request/zrm/memberPrefix");
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onCreate(Collection collection) {
    final String METHOD_NAME = "onDelete";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, collection);
    // The body is parsed in the resolved request format. create returns the stored member, whose
    // "id" is used below.
    Member data = getMemberFromInput(collection.getType());
    data = collection.create(data);
    // Sets Location, Content-Type and 201 before the body is rendered by setOutputByType.
    onCreateOk(data);
    resetTag("/request/zrm/memberPrefix");
    final String genMemberUri = GlobalContext
        .zget("/request/zrm/memberPrefix") + "/" + data.getProperty("id");
    // The ETag is the hash of the created member's "updated" value, keyed by the new member's URL.
    // For a prefix ending "/items" and id 7, that URL ends "/items/7".
    setOutgoingTag(genMemberUri, hashData(data));
    setOutputByType(data);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onUpdate(Collection collection) {
    final String METHOD_NAME = "onUpdate";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, collection);
    if (onEtagNotMatch(getResourceUri())) {
      onTagMismatch();
    } else {
      Member data = getMemberFromInput(collection.getType());
      // the member id always comes from the request URI
      data.setProperty("id", getMemberId());
      data = collection.update(data);
      // Update answers 200 with no body and no Content-Type, because nothing calls
      // setOutputByType.
      onUpdateOk();
      final String genMemberUri = GlobalContext
          .zget("/request/zrm/memberPrefix") + "/" + data.getProperty("id");
      resetTag(genMemberUri);
      resetTag("/request/zrm/memberPrefix");
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /*******************************************************************************
   * Event handlers
   *******************************************************************************
   */

  private void onListOk() {
    // Content-Type must be set here because setOutputByType for lists reads the format field that
    // getFormat fills.
    final String METHOD_NAME = "onListOk";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    setContentTypeHeaderOut();
    setStatus(200);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onRetrieveOk() {
    final String METHOD_NAME = "onRetrieveOk";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    setContentTypeHeaderOut();
    setStatus(200);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onCreateOk(Member data) {
    final String METHOD_NAME = "onCreateOk";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    final String genMemberUri = GlobalContext
        .zget("/request/zrm/memberPrefix") + "/" + data.getProperty("id");
    String memberUri = genMemberUri;
    setLocationHeader(memberUri);
    setContentTypeHeaderOut();
    setStatus(201);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onDeleteOk() {
    final String METHOD_NAME = "onDeleteOk";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // Delete answers with status only; no Content-Type and no body.
    setStatus(200);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onUpdateOk() {
    final String METHOD_NAME = "onUpdateOk";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    setStatus(200);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onTagMatch() {
    final String METHOD_NAME = "onTagMatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // 304 carries no body, because setStatus(Integer) never renders.
    setStatus(304);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onBadRequest(String e) {
    final String METHOD_NAME = "onBadRequest";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, e);
    setStatus(400, e);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onBadRequest(Object e) {
    final String METHOD_NAME = "onBadRequest";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, e);
    setStatus(400, e);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onNotFound(String e) {
    final String METHOD_NAME = "onNotFound";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, e);
    setStatus(404, e);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onMethodNotSupported() {
    final String METHOD_NAME = "onMethodNotSupported";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // Used for any event name other than the five handled ones.
    setStatus(405);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onTagMismatch() {
    final String METHOD_NAME = "onTagMismatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    // Reached only when onEtagNotMatch reports a mismatch.
    setStatus(412);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void onServerError(String e) {
    final String METHOD_NAME = "onServerError";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, e);
    setStatus(500, e);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  /**
   * Uses the same resolved format as the response, so the body is parsed by format_as, then
   * Accept, then Content-Type. A JSON body must parse to a Map and an Atom body to an Entry. Any
   * other format throws DataFormatException, which dispatch turns into a 500.
   */
  private Member getMemberFromInput(Type type) {
    final String METHOD_NAME = "getMemberFromInput";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, type);
    Member member;
    final String format = getFormat();
    if ("json".equals(format)) {
      member = type
          .fromJson((Map) Json.from_input_stream(getInputStream()));
    } else if ("atom".equals(format)) {
      member = type
          .fromAtom((Entry) Atom.from_input_stream(getInputStream()));
    } else {
      throw new DataFormatException(Messages.__("UNSUPPORTED_FORMAT"));
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return member;
  }

  /**
   * JSON sends the member list as is. Atom converts it with Collection.toAtom, which also receives
   * the collection. This method reads the format field directly, relying on onListOk's
   * setContentTypeHeaderOut having resolved the format first.
   */
  private void setOutputByType(List<Member> data, Collection collection) {
    final String METHOD_NAME = "setOutputByType";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    if ("json".equals(format)) {
      setOutput(data);
    } else if ("atom".equals(format)) {
      setOutput(Collection.toAtom(data, collection));
    } else {
      throw new DataFormatException(Messages.__("UNSUPPORTED_FORMAT"));
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  private void setOutputByType(Member data) {
    final String METHOD_NAME = "setOutputByType";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, data);
    // Calls getFormat, so it does not depend on an earlier call having filled the field.
    String format = getFormat();
    if ("json".equals(format)) {
      setOutput(data);
    } else if ("atom".equals(format)) {
      setOutput(data.toAtom());
    } else {
      throw new DataFormatException("format of " + format + " is not supported");
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
    return;
  }

  /*******************************************************************************
   * etags helper methods
   *******************************************************************************
   */

  private Boolean isEtagMatch(String uri) {
    // Matches only when an If-Match header is present and equals the tag stored under the current
    // format and this URL. With no stored tag, or no header, the result is false.
    final String METHOD_NAME = "isEtagMatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, uri);
    Boolean match = null;
    if (Truth.check(getIfMatch())) {
      Object storedTag = getStoredEtag(getFormat(), uri);
      match = (Boolean) (Truth.check(storedTag) && storedTag.equals(getIfMatch()));
    } else {
      match = false;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, match);
    return match;
  }

  /**
   * Hashes the member's "updated" property and compares it to If-None-Match. When they differ, or
   * no If-None-Match is sent, the new tag is emitted as ETag.
   */
  private Boolean isEtagMatch(String uri, Member data) {
    final String METHOD_NAME = "isEtagMatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { uri, data });
    final String newTag = hashData(data);
    Boolean match = null;
    String oldTag = (String) getIfNoneMatch();
    if (Truth.check(oldTag)) {
      match = (Boolean) newTag.equals(oldTag);
    } else {
      match = false;
    }
    // On a mismatch the ETag is written before the caller sets 200 and renders, so it goes out
    // with that response. On a match no ETag is written and the caller answers 304.
    if (!match) {
      setOutgoingTag(uri, newTag);
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, match);
    return match;
  }

  /**
   * The tag covers every listed member, so adding, removing or changing the "updated" value of any
   * one member changes it.
   */
  private Boolean isEtagMatch(String uri, List<Member> data) {
    final String METHOD_NAME = "isEtagMatch";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { uri, data });
    final String newTag = hashData(data);
    Boolean match = null;
    String oldTag = (String) getIfNoneMatch();
    if (Truth.check(oldTag)) {
      match = (Boolean) newTag.equals(oldTag);
    } else {
      match = false;
    }
    if (!match) {
      setOutgoingTag(uri, newTag);
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, match);
    return match;
  }

  private Boolean onEtagNotMatch(String uri) {
    // never reports a mismatch; no tag check is made before a change
    return false;
  }

  private void setOutgoingTag(String uri, String tag) {
    final String METHOD_NAME = "setOutgoingTag";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { uri, tag });
    // The tag is written to the outgoing ETag header immediately.
    setEtag(tag);
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (tagCaching) {
      map.put(uri, tag);
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  private void resetTag(String uri) {
  }

  /**
   * Only the "updated" property feeds the hash, so two states of a member with the same "updated"
   * value get the same tag.
   */
  private String hashData(Member member) {
    final String METHOD_NAME = "hashData";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, member);
    String hash = Etag.computeHashedValue(member.getProperty("updated")
        .toString());
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, hash);
    return hash;
  }

  /**
   * Concatenates the per-member hashes in list order and hashes the result. The same members in a
   * different order, or a different page, give a different tag.
   */
  private String hashData(List<Member> collection) {
    final String METHOD_NAME = "hashData";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, collection);
    String s = "";
    for (Member m : collection) {
      s += hashData(m);
    }
    String hash = Etag.computeHashedValue(s);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, hash);
    return hash;
  }

  /*******************************************************************************
   * parameter filters, etc.
   *******************************************************************************
   */

  private static List<String> reservedQueryParms = ListFactory.create("order_by",
      "format_as", "start", "count");

  /**
   * Returns null when neither start nor count is present. A missing start defaults to "0" and a
   * missing count to "-1". For example, start=20 alone gives [20, -1], and count=abc makes
   * parseInt fail and raises DataParseException, which dispatch turns into a 400.
   */
  private List<Integer> getPagingInfo(Map<String, String> queryMap) {
    final String METHOD_NAME = "getPagingInfo";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, queryMap);
    List<Integer> result = null;
    if (Truth.check(queryMap)
        && (queryMap.containsKey("start") || queryMap.containsKey("count"))) {
      final String start = (Truth.check(queryMap.get("start"))) ? queryMap
          .get("start") : "0";
      final String count = (Truth.check(queryMap.get("count"))) ? queryMap
          .get("count") : "-1";
      try {
        Integer startInt = Integer.parseInt(start);
        Integer countInt = Integer.parseInt(count);
        // Negative starts and counts below -1 are routed through the same catch block, so they are
        // reported exactly like unparsable numbers.
        if (startInt < 0 || countInt < -1) {
          throw new NumberFormatException();
        }
        // Returns directly from inside the try, so the exit trace below is logged only when null
        // is returned.
        return ListFactory.create(startInt, countInt);
      } catch (NumberFormatException e) {
        throw new DataParseException(Messages.___2("BAD_PAGING_PARAMETERS",
            start, count));
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return result;
  }

  private static Object getFormatAs(Map<String, String> queryMap) {
    final String METHOD_NAME = "getFormatAs";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, queryMap);
    String f = null;
    if (Truth.check(queryMap) && Truth.check(queryMap.get("format_as"))) {
      f = queryMap.get("format_as");
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, f);
    return f;
  }

  private List<String> getOrderByList(Map<String, String> queryMap) {
    final String METHOD_NAME = "getOrderByList";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, queryMap);
    List<String> orderByList = null;
    if (Truth.check(queryMap) && Truth.check(queryMap.get("order_by"))) {
      // A comma-separated list, such as "name,-updated", becomes ["name", "-updated"].
      // Arrays.asList gives a fixed-size list.
      orderByList = Arrays.asList(queryMap.get("order_by").split(","));
    } else {
      orderByList = getDefaultOrderBy();
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, orderByList);
    return orderByList;
  }

  /**
   * Every parameter not in reservedQueryParms becomes one Condition, and they are joined with
   * and() in map order. For color=red,blue&size=M the result is Condition({color:[red,
   * blue]}).and(Condition({size:M})). null is returned when every parameter is reserved.
   */
  private SqlProvider getQueryConditions(Map<String, String> queryMap) {
    final String METHOD_NAME = "getOrderByList";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, queryMap);
    SqlProvider queryCondition = null;
    for (Map.Entry<String, String> entry : queryMap.entrySet()) {
      final String key = entry.getKey();
      if (!reservedQueryParms.contains(key)) {
        final String value = entry.getValue();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        String[] segs = value.split(",");
        // A value without commas is kept as a single string. Otherwise the split pieces go in as a
        // list.
        if (segs.length == 1) {
          map.put(key, value);
        } else {
          map.put(key, Arrays.asList(segs));
        }
        if (Truth.checkNotNull(queryCondition)) {
          queryCondition = queryCondition.and(new Condition(map));
        } else {
          queryCondition = new Condition(map);
        }
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, queryCondition);
    return queryCondition;
  }
}
