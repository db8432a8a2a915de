package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.MetaClassImpl;
import groovy.lang.MetaClassRegistry;
import groovy.lang.MissingPropertyException;

import java.io.PrintWriter;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;

/**
 * This meta class adds support to the existing Groovy meta class,
 * to accommodate several Groovy Support features:
 * 1.  print and println write to the current request's writer
 * 2.  Method and property lookup in the binding
 */
public class GroovySupportMetaClass extends MetaClassImpl {
   // Name of this class, used for logging purposes
   private final static String CLASS_NAME = GroovySupportMetaClass.class.getCanonicalName();
   private static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.groovysupport.messages");

   private Binding _binding;


   /**
    * Without a binding only print and println are redirected; binding lookups of methods and
    * properties are skipped.
    */
   public GroovySupportMetaClass(MetaClassRegistry registry, Class<?> theClass) {
      this(registry, theClass, null);
   }

   public GroovySupportMetaClass(MetaClassRegistry registry, Class<?> theClass, Binding binding) {
      super(registry, theClass);
      _binding = binding;
   }

   @Override
   public Object invokeMethod(Class sender, Object object, String methodName, Object[] originalArguments, boolean isCallToSuper, boolean fromInsideClass) {
      // Handle print and println methods
      if ("print".equals(methodName)) {
         PrintWriter writer = getPrintWriter();
         // Only the first argument is printed. Flushing after each call makes output appear in
         // order, including on the System.out fallback.
         writer.print(originalArguments[0]);
         writer.flush();
         return null;
      }
      else if ("println".equals(methodName)) {
         PrintWriter writer = getPrintWriter();
         if (originalArguments == null || originalArguments.length == 0) writer.println();
         else writer.println(originalArguments[0]);
         writer.flush();
         return null;
      }

      // If the binding contains a method closure matching the name
      // of the method invoked, then delegate to it.
      MethodClosure method = getMethodFromBinding(methodName);
      if (method!=null) {
         // Binding closures take precedence over methods defined on the object itself.
         return method.call(originalArguments);
      }
      
      // Otherwise punt to the superclass
      return super.invokeMethod(sender, object, methodName, originalArguments, isCallToSuper, fromInsideClass);
   }
   
   
   /**
    * Get the property if defined in the binding variable list;
    * otherwise punt to the superclass.
    */
   @Override
   public Object getProperty(Class sender, Object receiver, String messageName, boolean useSuper, boolean fromInsideClass) {
      // Attempt to get the variable from the binding list.
      if (_binding!=null) {
         try {
            // Binding variables shadow the object's own properties; a variable holding null
            // returns null rather than falling back.
            Object value = _binding.getVariable(messageName);
            return value;
         }
         catch (MissingPropertyException x) {
            // swallow this exception, if the variable is not found.
         }
      }
      
      // Otherwise punt to the superclass.
      return super.getProperty(sender, receiver, messageName, useSuper, fromInsideClass);
   }




   /** Return the PrintWriter for the current request, if possible; otherwise one on System.out. */
   private PrintWriter getPrintWriter() {
      Object writer = GlobalContext.zget("/request/writer");
      if (writer!=null) {
         return (PrintWriter)writer;
      }
      // A new writer is created on each call when no request writer is set; the flush in
      // invokeMethod is what makes its output appear.
      return new PrintWriter(System.out);
   }




   /**
    * Return the method closure of the given name from the binding,
    * or null if not defined.
    */
   private MethodClosure getMethodFromBinding(String methodName) {
      if (_binding==null) return null;
      try {
         Object value = _binding.getVariable(methodName);
         return (value instanceof MethodClosure) ? (MethodClosure)value : null;
      }
      catch (MissingPropertyException x) {
         // An unknown name is treated as no closure, so the call falls through to the superclass.
         return null;
      }
   }
}
