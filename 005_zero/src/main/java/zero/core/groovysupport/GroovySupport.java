package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassImpl;
import groovy.lang.MetaClassRegistry;
import groovy.lang.MetaMethod;
import groovy.lang.Script;
import groovy.lang.Writable;
import groovy.text.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerInvocationException;
import org.codehaus.groovy.runtime.MethodClosure;
import org.codehaus.groovy.runtime.metaclass.MetaClassRegistryImpl;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.BindingFactory;
import zero.core.logging.LogHelper;
import zero.util.ExceptionUtils;

/**
 * Various utilities for invoking Groovy-based scripts.
 * A script is defined as a .groovy file containing
 * a sequence of statements.
 */
public class GroovySupport {
	
   // Directory under each dependency's root that is added to the Groovy classpath.
   private static final String privateDir = "app/scripts";

   // Name of this class, used for logging purposes
   private final static String CLASS_NAME = GroovySupport.class.getCanonicalName();

   private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.groovysupport.messages");

   /**
    * One template engine is shared by every template invocation.
    */
   private static GroovyTemplateEngine templateEngine = new GroovyTemplateEngine();

   /**
    * Invoke a Groovy script residing
    * in the application directory or in the application's JAR file.
    * @param scriptFile The script file.
    * @return The last statement's result.
    * @throws NoSuchMethodException method run() doesn't exist in the script
    * @throws FileNotFoundException no such script found
    */
   public static Object invokeScript(File scriptFile)
   throws FileNotFoundException, NoSuchMethodException {
      // Runs "run" with no method group, no arguments and no fallback, since "run" is already the
      // target.
      return invokeGroovy(scriptFile, "run", false, null, null);
   }
   
   
   
   /**
    * Invoke a method on a Groovy script or class.  If the script does not contain the
    * method, then invoke method 'run' as if the file being loaded is a Groovy script.
    * @param scriptFile The script file.
    * @param methodName Name of the method to run.
    * @param methodGroup Optional group of related method names.
    * @param args Arguments to be passed into the script.
    * @return The result of executing the method.
    * @throws NoSuchMethodException
    * @throws FileNotFoundException
    */
   public static Object invokeMethodThenScript(File scriptFile, String methodName, List<String> methodGroup, Object[] args)
   throws FileNotFoundException, NoSuchMethodException {
      // Passing true lets a script without methodName fall back to "run"; classes never fall back.
      return invokeGroovy(scriptFile, methodName, true, methodGroup, args);
   }

   /**
    * Invoke a method on a Groovy script or class.
    * @param scriptFile The script or class file.
    * @param methodName Name of the method to run.  Required.
    * @param methodGroup Optional group of related method names.
    * @param args Arguments to be passed into the method.
    * @return The result of executing the method.
    * @throws NoSuchMethodException
    * @throws FileNotFoundException
    */
   public static Object invokeMethod(File scriptFile, String methodName, List<String> methodGroup, Object[] args)
   throws NoSuchMethodException, FileNotFoundException {
      // No fallback: a script missing methodName throws NoSuchMethodException.
      return invokeGroovy(scriptFile, methodName, false, methodGroup, args);
   }




   /**
    * Invoke and return the result of a Groovy template, e.g. an HTML file, converting nicely to a String
    */
   public static Writable invokeTemplate(File templateFile) throws FileNotFoundException {
      try {
         // Get and invoke template from the class loader
         Template template = templateEngine.createTemplate(templateFile);
         // Template variables are looked up for this template file on each call.
         return template.make(BindingFactory.getVariables(templateFile));
      }
      catch (CompilationFailedException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeTemplate", e.getMessage(), e);
         throw new RuntimeException(e);
      }
      catch (FileNotFoundException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         // A missing template is rethrown unchanged so callers can tell it apart; every other
         // failure is wrapped in RuntimeException.
         throw e;
      }
      catch (IOException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         throw new RuntimeException(e);
      }
      catch (ClassNotFoundException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         throw new RuntimeException(e);
      }
   }




   /**
    * Invoke a Groovy entity, whether class or script, whether file or JAR.
    */
   static Object invokeGroovy(File scriptFile, String methodName, boolean allowRunAsScript, List<String > methodGroup, Object [] args)
   throws NoSuchMethodException, FileNotFoundException {
      Object result;

      try {

         // Relative paths are resolved on the Groovy classpath; an unknown path throws
         // FileNotFoundException before any compiling.
         if (!scriptFile.isAbsolute()) {
            // Attempt to lookup the file relative to the classpath.  It may
            // be an application file or one in a JAR file.
            scriptFile = getAbsoluteFileFromClasspath(scriptFile);
         }

         // Try looking up the script
         Class<?> clazz = getClassLoader().parseClass(scriptFile);

         // Interpreting an empty file as being a valid script, but does nothing.
         if (clazz == null) {
            if (logger.isLoggable(Level.FINE)) {
               LogHelper.log(logger, Level.FINE, CLASS_NAME, "invokeMethod", "Invoked script {0}, which contains no code.  Treated as a valid, no-op script.", new Object[] { scriptFile.getAbsolutePath() });
            }
            return null;
         }

         // Determine whether the entity is a class or script.
         if (Script.class.isAssignableFrom(clazz)) {

            // Invoke the entity as a script.
            if (logger.isLoggable(Level.FINER)) {
               LogHelper.log(logger, Level.FINER, CLASS_NAME, "invokeMethod", "Invoking file {0} as a script.", new Object[] { scriptFile.getAbsoluteFile() });
            }

            // Scripts get a binding for this file from BindingFactory; classes are invoked without
            // one.
            Binding binding = BindingFactory.getBinding(scriptFile, true);
            // Returning here still runs the finally block, so the cached class is evicted for
            // scripts too.
            return invokeMethodOnScript(scriptFile, clazz, methodName, allowRunAsScript, methodGroup, binding, args);
         }
         else {

            // Invoke the entity as a class.
            if (logger.isLoggable(Level.FINER)) {
               LogHelper.log(logger, Level.FINER, CLASS_NAME, "invokeMethod", "Invoking file {0} as a class.", new Object[] { scriptFile.getAbsoluteFile() });
            }

            result = invokeMethodOnClass(clazz, methodName, args);
         }
      }
      catch (CompilationFailedException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         throw new RuntimeException(e);
      }
      catch (InstantiationException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         throw new RuntimeException(e);
      }
      catch (IllegalAccessException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         throw new RuntimeException(e);
      }
      catch (AssertionError e) {
         // A failed Groovy assert raises an AssertionError; it is wrapped so callers see a
         // RuntimeException instead of an Error.
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         throw new RuntimeException(e);
      }
      catch (InvokerInvocationException e) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         // Groovy runtime failures are logged with the script path and wrapped; any other
         // invocation failure is rethrown unchanged.
         if (e.getCause() instanceof GroovyRuntimeException) {
            Throwable t = ExceptionUtils.getRootCause(e);
            String msg = "Problem in " + scriptFile.getAbsolutePath() + ":  " + t.getMessage();
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", msg, e);
            throw new RuntimeException(e);
         }
         else {
            throw e;
         }
      }
      finally {
         // Always flush the cached class for the script, so that it is
         // reloaded on the next invocation.
         try {
            // The cache entry is named after the file's base name, e.g.
            // /apps/demo/app/scripts/foo.groovy gives "foo". Failures here are only logged so they
            // never replace the result or the exception already in flight.
            getClassLoader().removeClassCacheEntry(getCachedClassName(scriptFile.getAbsolutePath()));
         }
         catch (Exception e) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
         }
      }
      return result;
   }



   /*
    * Private class methods
    */

   /**
    * Instantiate the class <code>clazz</code> and invoke a method on it.
    * @param clazz Class compiled from the Groovy source
    * @param methodName Name of the method to invoke on the class.
    * @param args Arguments to pass to the method.
    * @return The result of invoking the class.
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws NoSuchMethodException
    */
   static Object invokeMethodOnClass(Class<?> clazz, String methodName, Object[] args)
   throws IllegalAccessException, InstantiationException, NoSuchMethodException {
      // Look up the metaclass for the Groovy entity and invoke the method through it.
      MetaClass metaClass = MetaClassRegistryImpl.getInstance(0).getMetaClass(clazz);
      // The class must implement GroovyObject; otherwise the cast throws ClassCastException.
      GroovyObject obj = (GroovyObject) clazz.newInstance();
      if (metaClass==null) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethodOnClass", "METACLASS_NOT_FOUND", clazz.getName());
         throw new RuntimeException("Cannot find MetaClass for class " + clazz.getName());
      }
      // Dispatching through the metaclass applies any custom or support metaclass chosen by the
      // creation handle in getClassLoader.
      return metaClass.invokeMethod(obj, methodName, args);
   }



   /**
    * Instantiate the script class <code>clazz</code> and invoke a method on it.
    * @param scriptFile The script file, used for messages.
    * @param clazz Script class compiled from the Groovy source
    * @param methodName Name of the method to invoke on the script.
    * @param allowRunAsScript If true, run the script when the method is not found.
    * @param methodGroup Optional group of related method names.
    * @param binding Binding for the script.
    * @param args Arguments to pass to the method.
    * @return The result of invoking the script.
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws NoSuchMethodException
    */
   static Object invokeMethodOnScript(File scriptFile,
         Class<?> clazz,
         String methodName,
         boolean allowRunAsScript,
         List<String> methodGroup,
         Binding binding,
         Object[] args)
   throws IllegalAccessException, InstantiationException, NoSuchMethodException {
      // Each call uses a new script instance carrying the given binding, so script fields do not
      // carry over between invocations.
      Script script = (Script) clazz.newInstance();
      script.setBinding(binding);

      // Pick the method to run.  First try the given method.
      MetaMethod method = null;
      // Types come from the runtime classes of args; null args give null types.
      Class<?>[] parameterTypes = getParameterTypes(args);
      method = getMethod(script, methodName, parameterTypes);

      // If method group is provided, then run only if owner method is found.
      if (methodGroup!=null &&
            isContainsAtLeastOneMethod(script, methodGroup, parameterTypes)) {

         // Found at least one owner method, but method doesn't exist; this is an
         // exception.
         if (method==null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethodOnScript", "NO_SUCH_METHOD_BY_METHOD_GROUP", new Object[] { scriptFile.getAbsolutePath(), methodName });
            throw new NoSuchMethodException("Cannot find method " + methodName + " in " + scriptFile.getAbsolutePath());
         }

         // Method exists; run the method.
         return method.invoke(script, args);
      }

      // No owner method group was found, so pick the 'run' method.
      if (method == null) {

         // script doesn't support an executable script at this point.
         if (!allowRunAsScript) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethodOnScript", "NO_SUCH_METHOD", new Object[] { scriptFile.getAbsolutePath(), methodName });
            throw new NoSuchMethodException("Cannot find method " + methodName + " in " + scriptFile.getAbsolutePath());
         }

         // Script supports an executable script, so run the method 'run'
         if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "invokeMethodOnScript", "Method {1} not found in script {0}; invoke script instead.", new Object[] { scriptFile.getAbsolutePath(), methodName });
         }
         // "run" is picked with the same parameter types and later receives the same args as the
         // requested method.
         method = getMethod(script, "run", parameterTypes);
      }
      return method.invoke(script, args);
   }




   /**
    * Get an absolute file reference based on the file.  File is assumed to
    * be a relative path, /<user classpath>/<file>
    * @param relativeFileRef Reference being tested.
    * @return If <code>relativeFileRef</code> is found, then return the corresponding file (non-null).
    * @throws FileNotFoundException If relativeFileRef is not found, then throw this exception.
    */
   static File getAbsoluteFileFromClasspath(File relativeFileRef)
   throws FileNotFoundException {
      // Attempt to lookup the file relative to the classpath.  It may
      // be an application file or one in a JAR file.
      String fileName = relativeFileRef.getPath().replace('\\', '/');
      URL resource = getClassLoader().findResource(fileName);
      if (resource==null) {
         LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invoke", "GROOVY_SCRIPT_NOT_FOUND", fileName);
         throw new FileNotFoundException("Cannot find " + fileName + " on the Groovy classpath.");
      }

      // Decode the filename from the resource
      return new File(URLDecoder.decode(resource.getFile()));
   }




   /**
    * Look for a specific method in the script and return it, or null if not found.
    * @param script Script instance.
    * @return Method, or null if method <code>methodName</code> cannot be found.
    */
   static MetaMethod getMethod(Script script,
         String methodName,
         Class<?>[] parameterTypes) {
      MetaClass metaClass = script.getMetaClass();
      // pickMethod matches on name and parameter types and gives null when nothing matches.
      MetaMethod method = metaClass.pickMethod(methodName, parameterTypes);
      return method;
   }




   /**
    * Check if script file contains at least one of the provided methods.
    * @return true if at least one of the methods in methodGroup is contained in script.
    */
   static boolean isContainsAtLeastOneMethod(
         Script script,
         List<String> methodGroup,
         Class<?>[] parameterTypes) {
      boolean found = false;
      MetaClass metaClass = script.getMetaClass();
      for (String methodName : methodGroup) {
         MetaMethod method = metaClass.pickMethod(methodName, parameterTypes);
         if (method!=null) {
            found=true;
            break;
         }
      }
      return found;
   }

   /**
    * Get the argument types from the arguments provided
    * @return null if no arguments are provided.
    */
   static Class<?>[] getParameterTypes(Object[] args) {
      Class<?>[] parameterTypes = null;
      if (args!=null) {
         parameterTypes = new Class<?>[args.length];
         for (int i=0; i<args.length; i++) {
            // Every argument must be non-null; getClass on a null element throws
            // NullPointerException.
            parameterTypes[i]=args[i].getClass();
         }
      }
      return parameterTypes;
   }

   /** Return the cached class name based on the script name */
   private static String getCachedClassName(String scriptName) {
      // Takes the text between the last separator and the last ".", so the name needs an
      // extension; without a "." substring throws, which the caller in invokeGroovy catches and
      // logs.
      return scriptName.substring(scriptName.lastIndexOf(File.separator)+1, scriptName.lastIndexOf("."));
   }


   /**
    * Get the shared class loader, creating it on first use.
    */
   public static GroovySupportClassLoader getClassLoader() {
      // The loader lives in the global context under /tmp and is built once, then reused by every
      // call.
      GroovySupportClassLoader gcl = (GroovySupportClassLoader)GlobalContext.zget("/tmp/_groovySupportClassLoader");
      if (gcl == null) {
         final CompilerConfiguration compilerConfig = new CompilerConfiguration();
         // A zero interval together with recompilation makes sources be checked for changes on
         // every load.
         compilerConfig.setMinimumRecompilationInterval(0);
         compilerConfig.setRecompileGroovySource(true);
         gcl = new GroovySupportClassLoader(GroovySupport.class.getClassLoader(), compilerConfig);

         // If there are dependencies (additional applications), add them to the classpath
         List<String> listOfDependencies = (List<String>)GlobalContext.zget("/config/dependencies");
         if (listOfDependencies != null) {
            for (String dependency : listOfDependencies) {
               String dependencyRoot = (String)GlobalContext.zget("/config/dependencies/" + dependency);
               // Adds e.g. /opt/dep1/app/scripts for a dependency whose root is /opt/dep1.
               String privatePath = dependencyRoot + File.separator + privateDir;
               gcl.addClasspath(privatePath);
            }
         }

         // Get a Zero binding for the given file
         final Binding zeroBinding = BindingFactory.getBinding(".groovy", false);

         // Setup our logic for creating the appropriate metaclass
         // Specify Handle and Registry
         GroovySystem.getMetaClassRegistry().setMetaClassCreationHandle(new MetaClassRegistry.MetaClassCreationHandle() {
            protected MetaClass createNormalMetaClass(
                  Class theClass, MetaClassRegistry registry) {
               try {
                  // Try to find a customized metaclass for the class being processed
                  final Class customMetaClass = Class.forName("groovy.runtime.metaclass." +
                        theClass.getName()+"MetaClass");
                  Constructor customMetaClassConstructor;
                  customMetaClassConstructor =
                     customMetaClass.getConstructor(MetaClassRegistry.class, Class.class);
                  return (MetaClass)customMetaClassConstructor.newInstance(registry, theClass);
               }
               catch (final ClassNotFoundException e) {
                  // No custom metaclass is the usual case; the choice then depends only on the
                  // class's type.
                  if (ZeroObject.class.isAssignableFrom(theClass)) {
                     // No custom metaclass; look up properties and methods in the Zero binding
                     return new GroovySupportMetaClass(registry, theClass, zeroBinding);
                  }
                  else if (Closure.class.isAssignableFrom(theClass) &&
                        // Property and method closures are left to the default metaclass.
                        !PropertyClosure.class.isAssignableFrom(theClass) &&
                        !MethodClosure.class.isAssignableFrom(theClass)) {
                     // No custom metaclass; closures get the support metaclass without a binding
                     return new GroovySupportMetaClass(registry, theClass);
                  }
                  else {
                     // apply the default meta class
                     return new MetaClassImpl(registry, theClass);
                  }
               }
               catch (final Exception e) {
                  // Any other failure, such as a missing constructor or one that throws, stops
                  // metaclass creation for that class.
                  throw new GroovyRuntimeException(
                        "Could not instantiate custom Metaclass for class: "
                        + theClass.getName() + ". Reason: "+ e, e);
               }
            }
         });
         // Stored only after the handle is installed, so a reused loader always has it in place.
         GlobalContext.zput("/tmp/_groovySupportClassLoader", gcl);
      }
      return gcl;
   }



   /**
    * Lists loaded class names separated by spaces, then the recompile flag and a newline.
    */
   public static String dump() {
      StringBuilder result = new StringBuilder();
      Class<?>[] classes = getClassLoader().getLoadedClasses();
      for (Class<?> c : classes) {
         result.append(c.getName());
         result.append(" ");
      }
      result.append(getClassLoader().isShouldRecompile());
      result.append("\n");
      return result.toString();
   }

}
