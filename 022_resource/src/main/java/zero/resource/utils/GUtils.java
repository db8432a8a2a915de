/*
 * Holds one GUtils object, created during class initialisation by compiling the GUtilsImpl.groovy
 * resource with the shared Groovy class loader and instantiating it. The abstract Member-to-XOXO
 * and XOXO-to-Map conversions are reached only through that instance.
 */
package zero.resource.utils;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Entry;
import org.codehaus.groovy.control.CompilationFailedException;

import zero.core.groovysupport.GroovySupport;
import zero.resource.Member;

public abstract class GUtils {

  private static final String CLASS_NAME = GUtils.class.getCanonicalName();

  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.resource.messages");

  /**
   * A RuntimeException from makeInstance escapes static initialisation, so the class fails to load
   * with ExceptionInInitializerError.
   */
  public final static GUtils instance = makeInstance();

  private static GUtils makeInstance() {
    final String METHOD_NAME = "makeInstance";

    if(logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME);
    }

    GroovyClassLoader gcl = GroovySupport.getClassLoader();
    File relativeFileRef =
      new File("zero/resource/utils/GUtilsImpl.groovy");

    // Resource names use forward slashes, but File.getPath uses the platform separator, which is a
    // backslash on Windows.
    String fileName = relativeFileRef.getPath().replace('\\', '/');
    URL resource = gcl.findResource(fileName);
    if(resource == null) throw new RuntimeException(new FileNotFoundException(
          Messages.___2("GUTIL_FILE_NOT_FOUND", fileName)));
    // The URL's file part is percent-encoded, so decoding turns, for example, %20 back into a
    // space before the file is checked on disk.
    relativeFileRef = new File(URLDecoder.decode(resource.getFile()));

    if(!relativeFileRef.exists()) {
      throw new RuntimeException("GUtils doesn't exist!");
    }

    try {
      final Class clazz = gcl.parseClass(relativeFileRef);
      Object script = clazz.newInstance();
      // The cast throws ClassCastException if the compiled Groovy class does not extend GUtils.
      return (GUtils)script;
    } catch(CompilationFailedException e) {
      throw new RuntimeException("GUtils failed to compile", e);
    } catch(IllegalAccessException e) {
      throw new RuntimeException("Couldn't access GUtils", e);
    } catch(InstantiationException e) {
      throw new RuntimeException("Couldn't instantiate GUtils", e);
    } catch(IOException e) {
      throw new RuntimeException("Couldn't parse GUtils Groovy class", e);
    } finally {
      if(logger.isLoggable(Level.FINER)) {
        logger.exiting(CLASS_NAME, METHOD_NAME);
      }
    }
  }

  public abstract String getMemberAsXOXO(Member member);

  public abstract Map getXOXOAsMap(Entry xoxoContent);
}
