/*
 * Turns the string constants of the nested classes of GlobalContextURIs into runtime class
 * descriptions, one for each nested class at any depth, each final, public and concrete with no
 * superclass. buildClassInfo gets the object-class and variable services from the RuntimeManager
 * and hands them to a ReflectionClassCollector, whose collect walks the nesting depth-first.
 * During the walk, a stack of simple names gives each class its underscore-joined name. Values of
 * classes named _self are remembered so that later constant initializers can splice them in
 * through "+" expressions.
 */
package zero.p8.sapi;

import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.reflection.FieldInformation;
import com.ibm.phpj.reflection.XAPIMemberType;
import com.ibm.phpj.reflection.XAPIVisibility;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.types.XAPIValue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import zero.kernel.context.GlobalContextURIs;

public class GlobalContextUtils {
	
	/**
	 * The walk state lives in this class's fields, and collect resets that state at the start of
	 * each call.
	 */
	private final static class ReflectionClassCollector {
		private static final String PLUS = "+";
		private static final String QUOTE = "\"";
		private static final String DOTTED_SELF = "._self";
		private static final String _SELF = "_self";
		private static final String PREFIX_PROPERTY = "gcuris.prefix";
		private static final String PREFIX;
		
		static {
			Properties props = new Properties();
			
			/*
			 * The class name prefix is read from sapi.properties; if the
			 * properties cannot be read, an empty prefix is used
			 */
			String prefix="";
			try {
				props.load(ReflectionClassCollector.class.getResourceAsStream("sapi.properties"));
				prefix = (String) props.get(PREFIX_PROPERTY);
			} catch (IOException ioe) {
			} finally {
				PREFIX = prefix;
			}
		}
		
		private ObjectClassService fObjectClassService;
		private VariableService fVariableService;
		private Vector<ClassInformation> fClassInfoVector;
		/**
		 * Simple names from the outermost visited class down to the current one; recCollect pushes
		 * on entry and pops after the class's children are done.
		 */
		private Stack<String> fClassNameStack;
		/**
		 * Keys have the form "<parent name>._self" and values are the first readable constant of
		 * that parent's _self class. The map is kept for the whole collect, so any class visited
		 * later can refer to the entry.
		 */
		private HashMap<String,String> fSelfValues;
		/**
		 * Reset to null for every class, and set only inside a class named _self, by its first
		 * readable field.
		 */
		private String fCurrentSelfValue;
		
		ReflectionClassCollector(ObjectClassService objectClassService, VariableService variableService) {
			fObjectClassService = objectClassService;
			fVariableService = variableService;
		}
		
		/**
		 * The given class itself yields no description, only its declared classes and their
		 * descendants do, so the outer class's own fields never become constants.
		 */
		ClassInformation[] collect(Class clazz) {
			fClassInfoVector = new Vector<ClassInformation>();
			fClassNameStack = new Stack<String>();
			fSelfValues = new HashMap<String,String>();
			
			Class[] classes = clazz.getDeclaredClasses();
			for(Class c:classes) {
				recCollect(c);
			}
			
			ClassInformation[] result = new ClassInformation[fClassInfoVector.size()];
			fClassInfoVector.toArray(result);
			
			return result;
		}
		
		private void recCollect(Class clazz) {
			
			ClassInformation classInfo = fObjectClassService.createClass();
			
			String name = clazz.getSimpleName();
			
			fClassNameStack.push(name);
			
			// Must run after the push, so that the current class's own name is the last segment.
			String absClassName = buildAbsoluteClassName();
			
			classInfo.setName(absClassName);
			classInfo.setSuperClass(null);
			classInfo.setFinal(true);
			classInfo.setStatic(false);
			classInfo.setVisibility(XAPIVisibility.Public);
			classInfo.setMemberType(XAPIMemberType.Concrete);
			
			fCurrentSelfValue = null;
			Vector<FieldInformation> fieldVector = new Vector<FieldInformation>();
			// Reading with a null target works only for static fields. A field that is not static
			// or holds no String throws, prints its trace and gets no constant.
			Field[] fields = clazz.getFields();
			for(Field field:fields) {
				String fieldName = field.getName();
				String value = null;
				try {
					value = resolveInitializer((String) field.get(null));
				} catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				// For a class Request._self, the stack is [Request, _self] with depth 2, giving
				// the key "Request._self". A top-level _self class uses its own name instead and
				// gets "_self._self".
				if(name.equals(_SELF)&&fCurrentSelfValue==null) {
					int depth = fClassNameStack.size();
					String selfValue = (depth>1 ? fClassNameStack.elementAt(depth-2) : fClassNameStack.peek())+DOTTED_SELF;
					fSelfValues.put(selfValue,value);
					fCurrentSelfValue = value;
				}
				FieldInformation fieldInfo = classInfo.createFieldInformation();
				fieldInfo.setName(fieldName);
				XAPIValue defaultValue = fVariableService.createValue();
				defaultValue.setString(value);
				fieldInfo.setDefaultValue(defaultValue);
				
				fieldVector.addElement(fieldInfo);
			}
			FieldInformation[] fieldInfoArray = new FieldInformation[fieldVector.size()];
			fieldVector.toArray(fieldInfoArray);
			classInfo.setConstants(fieldInfoArray);
			
			// Added before the recursion, so in the result a parent always comes before the
			// classes nested in it.
			fClassInfoVector.add(classInfo);
			
			Class[] classes = clazz.getDeclaredClasses();
			for(Class c:classes) {
				recCollect(c);
			}
			
			fClassNameStack.pop();
		}
		
		/**
		 * Text without "+" is only stripped of quotes. Otherwise each trimmed "+"-separated token
		 * is _self (the current self value), a "<name>._self" reference looked up in fSelfValues,
		 * or a quoted literal. For example, with "Request._self" mapped to /req, the text
		 * Request._self + "/x" gives /req/x.
		 */
		private String resolveInitializer(String init) {
			if(init.indexOf('+')==-1) {
				return trimQuotes(init);
			}
			StringBuffer buf = new StringBuffer();
			StringTokenizer tokenizer = new StringTokenizer(init,PLUS);
			while(tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				token=token.trim();
				if(token.equals(_SELF)) {
					buf.append(fCurrentSelfValue);
				} else {
					if(token.endsWith(DOTTED_SELF)) {
						buf.append(fSelfValues.get(token));
					} else {
						buf.append(trimQuotes(token));
					}
				}
			}
			return buf.toString();
		}
		
		/**
		 * Removes at most one quote at each end, so "a" in quotes becomes a, and an unquoted
		 * string comes back unchanged.
		 */
		private String trimQuotes(String s) {
			if(s.startsWith(QUOTE)) {
				s = s.substring(1);
			}
			if(s.endsWith(QUOTE)) {
				s = s.substring(0,s.length()-1);
			}
			return s;
		}
		
		/**
		 * With an empty prefix, the stack [Request, Params] gives Request_Params.
		 */
		private String buildAbsoluteClassName() {
			StringBuffer buf = new StringBuffer();
			
			/*
			 * The class name is the configured prefix followed by the
			 * nested class names joined with underscores
			 */
			buf.append(PREFIX);
			
			int size = fClassNameStack.size();
			
			for(int i=0;i<size;++i) {
				buf.append(fClassNameStack.elementAt(i));
				if(i<size-1) buf.append("_"); //$NON-NLS-1$
			}
			return buf.toString();
		}
	}
	
	public static ClassInformation[] buildClassInfo(RuntimeManager  manager) {
		RuntimeServices runtimeServices = manager.getRuntimeServices();
		ObjectClassService objectClassService = runtimeServices.getObjectClassService();
		VariableService variableService = runtimeServices.getVariableService();
       
        ReflectionClassCollector collector = new ReflectionClassCollector(objectClassService, variableService);
        
        return collector.collect(GlobalContextURIs.class);
	}

}
