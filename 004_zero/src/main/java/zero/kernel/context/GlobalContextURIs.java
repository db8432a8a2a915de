/*
 * Holds the fixed string keys that address entries in a global context, grouped by their first
 * path segment into nested classes. Each nested class's _self is the prefix of its sibling keys,
 * so getRelativeUri(Config._self, Config.name) yields "name".
 */
package zero.kernel.context;

public class GlobalContextURIs {

	public static class App {
		public static final String _self = "/app";
	}

	public static class Config {

		public static final String _self			= "/config";
		public static final String name 			= "/config/name";
		public static final String dependencies		= "/config/dependencies";
		public static final String id				= "/config/id";
		public static final String root 			= "/config/root";
		public static final String tmpDir			= "/config/tmpDir";
		public static final String exitCode			= "/config/exitCode";
		public static final String mimeTypes		= "/config/mimeTypes";

		public static final class Json {
			public static final String _self			= "/config/json";
			public static final String converters		= "/config/json/converters";
			public static final String derivedConverters= "/config/json/derivedConverters";
			public static final String stringFilters	= "/config/json/stringFilters";
			public static final String prettyPrint		= "/config/json/prettyPrint";
		}
		
		public static final class Tasks {
			public static final String _self			= "/config/tasks";
			public static final String defaultExtensions= "/config/tasks/defaultExtensions";
		}
		
		public static class Runtime {
			public static final String _self			= "/config/runtime";
			public static final String natives			= "/config/runtime/natives";
			public static final String classpath		= "/config/runtime/classpath";
		}
		
	}
	
	public static class Event {
		public static final String _self				= "/event"; 
		public static final String done 				= "/event/done"; 
		public static final String task					= "/event/task"; 
		/**
		 * The key's last segment is "_name", not "name", so code must use this constant rather
		 * than build the path from the field name.
		 */
		public static final String name 				= "/event/_name"; 
		public static final String parentPath 			= "/event/parentPath";
		public static final String pathInfo 			= "/event/pathInfo";
		public static final String resolvedHandlers 	= "/event/resolvedHandlers";
		public static final String resolvingEvent 		= "/event/resolvingEvent";
	}
	
	public static class Tmp {
		public static final String _self			= "/tmp";
	}
	
	/**
	 * Removes parent and the one separator character after it: ("/config",
	 * "/config/json/prettyPrint") gives "json/prettyPrint". A uri not starting with parent gives
	 * null. A uri that does match must be longer than parent, because the substring starts one
	 * character past it.
	 */
	public static String getRelativeUri(String parent, String uri) {
		return uri.startsWith(parent) ? 
				uri.substring(parent.length() + 1) : null;
	}
	
}
