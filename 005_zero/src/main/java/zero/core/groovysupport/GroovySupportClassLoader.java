/*
 * Compiles a Groovy source file, or script text tied to a file, into a class, reusing the class
 * cached under the file's URL until the source is newer. Both parseClass variants build the same
 * cache key, drop a stale entry, and recompile with caching on so the next call finds the fresh
 * class. GroovySupport uses this loader to parse scripts and to flush their classes.
 */
package zero.core.groovysupport;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Contains an additional method for parsing a Groovy class
 * that includes a filename.  This is done to more closely reflect the behavior of compiling scripts from files.
 */
public class GroovySupportClassLoader extends GroovyClassLoader {
   private static final String CLASS_NAME = GroovySupportClassLoader.class.getCanonicalName();
   private static final Logger logger = Logger.getLogger(CLASS_NAME);

   public GroovySupportClassLoader(ClassLoader cl, CompilerConfiguration config) {
      super(cl, config);
   }

   /**
    * Parse the file, recompiling it if the cached class is older than the source.
    */
   public Class<?> parseClass(File file)
   throws CompilationFailedException, FileNotFoundException {
      Class<?> c = null;
      try {
         // The key is the file's URL text, for example file:/app/a.groovy; both methods form it
         // the same way so they share entries.
         String key = file.toURI().toURL().toExternalForm();
         c = (Class<?>) sourceCache.get(key);
         if (c!=null) {
            boolean newer = isSourceNewer(file.toURL(), c);
            if (newer) {
               // source file has changed. re-compile this time!
               // note: existing class instances won't get affected
               if (logger.isLoggable(Level.FINE)) {
                  logger.logp(Level.FINE, CLASS_NAME, "parseClass", "Removing source cache entry {0}", file.toURL());
               }
               // Removing the entry first stops the base loader from handing back the stale class
               // when it compiles with caching on.
               sourceCache.remove(key);
               c = super.parseClass(new GroovyCodeSource(file), true);
            }
         }
         else {
            // A miss compiles and caches the class; a hit whose source is not newer returns the
            // cached class unchanged.
            c = super.parseClass(new GroovyCodeSource(file), true);
         }
         return c;
      }
      catch (MalformedURLException e) {
         throw new RuntimeException(e);
      }
      catch (FileNotFoundException e) {
         // This catch comes before IOException, its superclass, so a missing file reaches the
         // caller as FileNotFoundException.
         throw e;
      }
      catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public Class<?> parseClass(String script, File file) {
      Class<?> c = null;
      if (file!=null) {
         try {
            String key = file.toURI().toURL().toExternalForm();
            c = (Class<?>) sourceCache.get(key);
            if (c!=null) {
               boolean newer = isSourceNewer(file.toURL(), c);
               if (newer) {
                  sourceCache.remove(key);
                  // The text is compiled under the file's URL as its name, so its cache entry uses
                  // the same key as parseClass(File).
                  GroovyCodeSource cs = new GroovyCodeSource(script, key, "groovy/script");
                  c = super.parseClass(cs, true);
               }
            }
            else {
               GroovyCodeSource cs = new GroovyCodeSource(script, key, "groovy/script");
               c = super.parseClass(cs, true);
            }
         }
         catch (MalformedURLException e) {
            throw new RuntimeException(e);
         }
         catch (IOException e) {
            throw new RuntimeException(e);
         }
      }
      else {
         // With no file there is no key, so the text is never checked for staleness.
         c = super.parseClass(script);
      }
      return c;
   }





   /**
    * Redeclaring this protected method here lets GroovySupport, in the same package, call it.
    */
   @Override
   protected void removeClassCacheEntry(String name) {
      super.removeClassCacheEntry(name);
   }

}
