/*
 * Lazily loads resource type definitions from the model files under /app/models into one static
 * map keyed by type name, and serves them to the rest of the program. list and retrieve load the
 * files on first use; create and update write straight into the map. The map keeps insertion
 * order, so listed types come in file order, followed by types added later. Loading state and the
 * map are shared by every caller in the JVM.
 */
package zero.resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.resource.exceptions.TypeDoesNotExistException;
import zero.resource.utils.Messages;
import zero.resource.utils.ModelFileFilter;
import zero.resource.utils.Truth;

public class TypeCollection {
  private static final String PERIOD = ".";

  private static final String APP_MODELS_DIR = "/app/models";

  private static final String CLASS_NAME = TypeCollection.class.getName();

  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

  /**
   * Volatile so the lock-free read in ensureIntialized sees the write made inside the sync block;
   * it becomes true only after every file has been added.
   */
  private static volatile boolean initialized = false;

  /**
   * Lock used only for loading; single map reads and writes rely on the map's own lock.
   */
  private static Object sync = new Object();

  /**
   * A LinkedHashMap keeps insertion order; the synchronized wrapper guards single calls but not
   * iteration, which list handles by locking the map.
   */
  private static Map<String,Type> types = Collections.synchronizedMap(new LinkedHashMap<String,Type>());

  /**
   * Double-checked under sync, so concurrent first callers parse the model files once. create and
   * update never trigger loading.
   */
  private static void initialize() {
    final String METHOD_NAME = "initialize";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, "initialize");
    }
    synchronized (sync) {
      if (!initialized) {
        List<File> model_files = VDirectory.listFiles(
          APP_MODELS_DIR, new ModelFileFilter()
        );
        for (File file : model_files) {
          String file_name = file.getName();
          // The type name is the file name up to its last period, e.g. "person.json" gives
          // "person". A name with no period makes lastIndexOf return -1 and substring throw.
          String type_name = file_name.substring(
            0, file_name.lastIndexOf(PERIOD)
          );
          if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(
              logger, Level.FINE, CLASS_NAME, "initialize", "PARSING_TYPE",
              new Object[] {type_name, file.getAbsolutePath()}
            );
          }
          Type type = Type.fromJson(type_name, file);
          // Two files giving the same type name leave only the later one, since put replaces the
          // entry.
          create(type);
        }
        // Set only after the loop, so if fromJson throws, the flag stays false and the next call
        // parses again, re-adding types already in the map.
        initialized = true;
      }
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, "initialize");
    }
  }

  private static void ensureIntialized() {
    final String METHOD_NAME = "ensureIntialized";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, "ensureIntialized");
    }
    // Fast path: once loaded, callers skip the lock entirely.
    if (!initialized) {
      initialize();
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, "ensureIntialized");
    }
  }

  public static List<Type> list() {
    final String METHOD_NAME = "list";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, "list");
    }
    ensureIntialized();
    List<Type> result;
    // Copying under the map's own lock keeps a concurrent put from breaking the iteration; the
    // caller gets a snapshot that later creates do not change.
    synchronized (types) {
      result = new ArrayList<Type>(types.values());
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, "list", result);
    }
    return result;
  }

  public static Type create(Type type) {
    final String METHOD_NAME = "create";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, "create", type);
    }
    // Replaces any entry with the same name. A type created before first loading can later be
    // replaced by a model file of the same name.
    types.put(type.getTypeName(), type);
    if (logger.isLoggable(Level.FINE)) {
      LogHelper.log(
        logger, Level.FINE, CLASS_NAME, "create", "TYPE_REGISTERED",
        new Object[] {type.getTypeName(), type}
      );
    }
    Type result = type;
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, "create", type);
    }
    return result;
  }

  public static Type retrieve(String type_name) {
    final String METHOD_NAME = "retrieve";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, "retrieve", type_name);
    }
    ensureIntialized();
    // An unknown name throws TypeDoesNotExistException instead of returning null.
    if (Truth.checkNotNull(types.get(type_name))) {
      Type type = types.get(type_name);
      if (logger.isLoggable(Level.FINE)) {
        LogHelper.log(
          logger, Level.FINER, CLASS_NAME, "retrieve", "TYPE_FOUND", type
        );
      }
      Type result = type;
      if (logger.isLoggable(Level.FINER)) {
        logger.exiting(CLASS_NAME, "retrieve", type);
      }
      return result;
    } else {
      throw new TypeDoesNotExistException(
        Messages.___2("TYPE_DOES_NOT_EXIST_2", type_name)
      );
    }
  }

  public static Type update(Type type) {
    final String METHOD_NAME = "update";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, "update", type);
    }
    // Same map write as create; no check is made that the type was already registered.
    types.put(type.getTypeName(), type);
    if (logger.isLoggable(Level.FINE)) {
      LogHelper.log(
        logger, Level.FINE, CLASS_NAME, "update", "TYPE_UPDATED", type
      );
    }
    Type result = type;
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, "update", type);
    }
    return result;
  }

}
