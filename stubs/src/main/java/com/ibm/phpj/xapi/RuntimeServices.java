/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.QuercusException;
import com.caucho.quercus.env.ArrayValue;
import com.caucho.quercus.env.ArrayValueImpl;
import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.LongValue;
import com.caucho.quercus.env.Value;
import com.caucho.quercus.function.AbstractFunction;
import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.sapi.UploadedFile;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.annotations.XAPIAliases;
import com.ibm.phpj.xapi.annotations.XAPIArguments;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.types.Values;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The services of one runtime. Extensions are the classes listed in the class path resources
 * META-INF/services/com.ibm.phpj.xapi.ExtensionBaseImpl; each @XAPIFunction method and its aliases
 * become PHP functions in every script run.
 */
public class RuntimeServices {
	private static final Logger LOGGER = Logger.getLogger(RuntimeServices.class.getName());

	private final RuntimeManager manager;
	private final ConfigurationService configurationService;
	private final ObjectClassService objectClassService = new ObjectClassService(this);
	private final SessionService sessionService = new SessionService(this);
	private final OutputService outputService = new OutputService(this);
	private final ResourceService resourceService = new ResourceService(this);
	private final ErrorService errorService = new ErrorService(this);
	private final VariableService variableService = new VariableService(this);
	private final InvocationService invocationService = new InvocationService(this);
	private List<Object[]> functions;

	public RuntimeServices(RuntimeManager manager, ConfigurationService configurationService) {
		this.manager = manager;
		this.configurationService = configurationService;
	}

	public Env getEnv() { return manager.getEnv(); }

	public RuntimeManager getRuntimeManager() { return manager; }

	public ObjectClassService getObjectClassService() { return objectClassService; }

	public SessionService getSessionService() { return sessionService; }

	public OutputService getOutputService() { return outputService; }

	public ResourceService getResourceService() { return resourceService; }

	public ErrorService getErrorService() { return errorService; }

	public VariableService getVariableService() { return variableService; }

	public InvocationService getInvocationService() { return invocationService; }

	public ConfigurationService getConfigurationService() { return configurationService; }

	/** A warning naming the function in progress; the message is the key read from the bundle. */
	public void raiseDocRefError(Object docRef, Object params, Object function, XAPIErrorType type, ResourceBundle bundle, String key, Object[] args) {
		errorService.raiseError(type, bundle, key, args);
	}

	public void startRequest() {
		variableService.clear();
	}

	/** Readies a new script environment: functions, classes, input, superglobals, $_FILES, session. */
	public void bind(Env env) throws Exception {
		for (Object[] f : functions()) {
			try {
				env.addFunction((String) f[0], new ExtensionFunction((String) f[0], (ExtensionBaseImpl) f[1], (Method) f[2]));
			} catch (QuercusException e) {
				LOGGER.log(Level.FINE, "PHP function " + f[0] + " is already defined", e);
			}
		}
		for (ClassInformation c : objectClassService.getRegisteredClasses()) {
			env.evalCode(Values.string(c.toPhp()));
		}
		resourceService.readInput(env);
		variableService.bind(env);
		ArrayValue files = new ArrayValueImpl();
		for (UploadedFile f : manager.getUploadedFiles()) {
			ArrayValue a = new ArrayValueImpl();
			a.put(Values.string("name"), Values.toValue(f.getOriginalName()));
			a.put(Values.string("type"), Values.toValue(f.getContentType()));
			a.put(Values.string("tmp_name"), Values.toValue(f.getTempPathname()));
			a.put(Values.string("error"), LongValue.create(0));
			a.put(Values.string("size"), LongValue.create(f.getTempPathname() == null ? 0 : new File(f.getTempPathname()).length()));
			files.put(Values.string(f.getFormElementName()), a);
		}
		if (files.getSize() > 0) {
			env.setGlobalValue("_FILES", files);
		}
		sessionService.bind(env);
	}

	private synchronized List<Object[]> functions() {
		if (functions == null) {
			functions = new ArrayList<Object[]>();
			for (ServiceLoader.Provider<ExtensionBaseImpl> p : ServiceLoader.load(ExtensionBaseImpl.class).stream().toList()) {
				ExtensionBaseImpl ext;
				try {
					ext = p.get();
					ext.initExtension(this);
				} catch (Throwable t) {
					LOGGER.log(Level.WARNING, "PHP extension " + p.type().getName() + " cannot be loaded", t);
					continue;
				}
				for (Method m : ext.getClass().getMethods()) {
					XAPIFunction fn = m.getAnnotation(XAPIFunction.class);
					if (fn == null) continue;
					functions.add(new Object[] { fn.value(), ext, m });
					XAPIAliases aliases = m.getAnnotation(XAPIAliases.class);
					for (String a : aliases == null ? new String[0] : aliases.value()) {
						functions.add(new Object[] { a, ext, m });
					}
				}
			}
		}
		return functions;
	}

	/** A PHP function that calls an extension method with a RuntimeContext of its arguments. */
	private class ExtensionFunction extends AbstractFunction {
		private final String name;
		private final ExtensionBaseImpl extension;
		private final Method method;

		ExtensionFunction(String name, ExtensionBaseImpl extension, Method method) {
			this.name = name;
			this.extension = extension;
			this.method = method;
		}

		public String getName() { return name; }

		public Value call(Env env, Value[] args) {
			XAPIArguments spec = method.getAnnotation(XAPIArguments.class);
			if (spec != null && args.length < spec.MandatoryArguments()) {
				env.warning(MessageFormat.format("{0}() expects at least {1} parameters, {2} given", name, spec.MandatoryArguments(), args.length));
				return com.caucho.quercus.env.NullValue.NULL;
			}
			RuntimeContext ctx = new RuntimeContext(RuntimeServices.this, args);
			try {
				method.invoke(extension, ctx);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof QuercusException) throw (QuercusException) t;
				LOGGER.log(Level.FINE, name, t);
				env.warning(name + "(): " + t);
				return com.caucho.quercus.env.NullValue.NULL;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			return Values.toValue(ctx.getReturnValue());
		}
	}
}
