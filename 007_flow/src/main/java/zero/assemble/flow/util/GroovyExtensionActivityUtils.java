package zero.assemble.flow.util;

import groovy.lang.Script;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.splice.ActivityResolver;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * This class provides some utility methods for working with Groovy extension activities.
 *
 */
public class GroovyExtensionActivityUtils {

	private static final String GROOVY_SUFFIX = ".groovy";
	private static final String APP_ASSEMBLE_ACTIVITIES = "/app/assemble/activities/";
	private static final String CLASS_NAME = GroovyExtensionActivityUtils.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			GroovyExtensionActivityUtils.class.getPackage().getName()
					+ ".messages");

	/**
	 * Returns the activity file for the activity type name.
	 * <p>This method does not test that the file exists.  This does not
	 * do anything more complex than returning a file object that represents the
	 * location of the file that the activity should reside in if it exists.
	 * <p>
	 * The file is resolved as <code>activityTypeName</code> with the
	 * <code>.groovy</code> suffix under the <code>/app/assemble/activities/</code>
	 * virtual directory.
	 *
	 * @param activityTypeName the type name of the Groovy extension.
	 *
	 * @return a file object that represents the extension of the Groovy
	 *    extension if it exists.
	 */
	public static File getActivityFile(String activityTypeName) {
		// "myActivity" resolves to "/app/assemble/activities/myActivity.groovy".
		return VDirectory.getVFile(APP_ASSEMBLE_ACTIVITIES + activityTypeName + GROOVY_SUFFIX);
	}

	/**
	 * Returns the groovy extension activities in this Assemble Server instance.
	 * The key of the returned <code>Map</code> is the activity type name.  The
	 * value of resource is the provided Metadata.
	 *
	 * @return a map containing the groovy extension activities in this Assemble
	 *    Server instance.
	 */
	public static Map<String, Metadata> listExtensionActivities() {
		// get the Groovy files in the activities directory
		List<File> files = VDirectory.listFiles(APP_ASSEMBLE_ACTIVITIES,
				new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.isFile()
								&& pathname.getName().endsWith(GROOVY_SUFFIX);
					}
				});

		Map<String, Metadata> result = new HashMap<String, Metadata>();

		for (File file : files) {
			String fileName = file.getName();
			// Strips the suffix: "myActivity.groovy" gives the type name "myActivity".
			String activityTypeName = fileName.substring(0,
					fileName.length() - GROOVY_SUFFIX.length());
			Metadata metadata = null;
			// A missing event handler drops only this file from the listing. Other failures have
			// already been logged inside getMetadata and come back as null.
			try {
				metadata = getMetadata(activityTypeName, file);
			}
			catch (FlowException e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "listExtensionActivities", "MISSING_EVENT_HANDLER_IN_GROOVY_EXTENSION_ACTIVITY", file);
			}

			if (metadata != null)
				result.put(activityTypeName, metadata);
		}

		return result;
	}

	private static Metadata getMetadata(String activityTypeName, File activityFile) {
		Metadata  result = null;
		try {
			// The file is parsed again on every call. Nothing here caches the class.
			Class<?> clazz = GroovySupport.getClassLoader().parseClass(activityFile);

			if (clazz != null) {
				// metadata is expected at the top level of the file,
				// so the script is run before reading it
				Script script = (Script) clazz.newInstance();
				// The script's top-level code runs on every metadata lookup or listing, so any
				// side effects it has repeat each time.
				script.run();

				Map<String, Object> data = null;
				try {
					// A missing "metadata" property, or one that is not a Map, ends in the catch
					// below and yields null.
					data = (Map<String, Object>) script.getProperty("metadata");
					String eventName = ActivityResolver
							.getEventName(activityTypeName);

					// The handler must be a public method with no parameters named "on" plus the
					// event name. Only its presence is checked.
					clazz.getMethod(getMethodName(eventName));

					result = new Metadata(activityTypeName, data);
				}
				catch (NoSuchMethodException nsme) {
					// This FlowException is rethrown past the outer catch, unlike other failures,
					// which are only logged.
					throw new FlowException("Missing event handler in Groovy extension activity '" + activityTypeName + "' at: " + APP_ASSEMBLE_ACTIVITIES + activityFile.getName(), nsme);
				}
				catch (Exception ex) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							"getMetadata",
							"MISSING_METADATA_IN_GROOVY_EXTENSION_ACTIVITY",
							activityFile);
				}
			}
		}
		catch (Exception ex) {
			// Without this rethrow the outer catch would swallow the missing-handler error along
			// with every other failure.
			if (ex instanceof FlowException)
				throw (FlowException)ex;

			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getMetadata",
					"EXCEPTION_IN_GROOVY_EXTENSION_ACTIVITY", activityFile, ex);
		}

		return result;
	}

	/**
	 * Returns the metadata for the specified Groovy extension activity.
	 * <p>If the activity file does not exist for the provided
	 * <code>activityTypeName</code>, this method will return <code>null</code>.
	 *
	 * @see #getActivityFile(String)
	 * @param activityTypeName the type name of the Groovy extension.
	 * @return the metadata for the Groovy extension activity, or <code>null</code>
	 *    if one could not be resolved referenced by <code>activityTypeName</code>.
	 */
	public static Metadata getMetadata(String activityTypeName) {
		Metadata result = null;

		File activityFile = getActivityFile(activityTypeName);

		if (activityFile != null && activityFile.exists()) {
			result = getMetadata(activityTypeName, activityFile);
		}

		return result;
	}

	/**
	 * Returns a handler data object
	 * <p>
	 * If the handler data cannot be resolved, the method will return <code>null</code>.
	 *
	 * @see #getActivityFile(String)
	 * @param activityTypeName the type name of the Groovy extension.
	 * @return the handler data for the Groovy extension activity, or <code>null</code>
	 *    if one could not be resolved referenced by <code>activityTypeName</code>.
	 */
	public static HandlerData getHandlerData(String activityTypeName) {
		HandlerData result = null;

		File activityFile = getActivityFile(activityTypeName);

		if (activityFile != null && activityFile.exists()) {
			HandlerInfo hi = new HandlerInfo();
			// The file's existence is checked only now. The stored path is not checked again.
			hi.handler = activityFile.getPath();
			result = new HandlerData(hi);
		}

		return result;
	}

	/**
	 * "load" gives "onLoad". An empty eventName throws StringIndexOutOfBoundsException.
	 */
	static String getMethodName(String eventName) {
		// event handlers begin with the prefix 'on'
		StringBuilder sb = new StringBuilder(eventName);

		// need to uppercase the first letter of the event piece
		// prepended with 'on'
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

		return "on" + sb.toString();
	}
}
