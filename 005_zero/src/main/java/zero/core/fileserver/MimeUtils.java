/*
 * Maps a file extension to a MIME type string. getContentTypeForFileExtension removes one leading
 * dot, then asks getConfigMimeType, which reads a map stored in the global context under
 * "/config/mimeTypes". Only when that lookup gives null does it try the built-in defaultMimeMap,
 * and after that DEFAULT_MIME_TYPE. Configured entries therefore override built-in ones. Both
 * lookups are case-sensitive, which is why the table lists several extensions in both upper and
 * lower case. defaultMimeMap is filled once in the static initializer and is not written to
 * anywhere else in the class.
 */
package zero.core.fileserver;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Static class that return the mime-type based on the file extension.
 * 
 */
public class MimeUtils {
	

	/**
	 * Returned for a null extension and for any extension that neither map knows. Because several
	 * built-in entries also map to this value, a caller cannot tell a known text extension from an
	 * unknown one by the result.
	 */
	public static final String DEFAULT_MIME_TYPE = "text/plain";

	/**
	 * @return The mime-type based on the file extension.
	 */
	public static String getContentTypeForFileExtension(String fileExtension) {
		// The null check below returns before this value is used, and the config lookup always
		// overwrites it otherwise, so this initial value is never returned as is.
		String resultMimeType = DEFAULT_MIME_TYPE;
		
		// A null extension returns the default without reading the global context. An empty string
		// is not caught here; it is looked up as the key "" and, with no such built-in key, ends
		// as text/plain unless the config maps "".
		if (fileExtension == null) return DEFAULT_MIME_TYPE;
		
		// Only a single leading dot is removed, so ".html" becomes "html" while "..html" becomes
		// ".html", which matches no built-in key. This fits FileUtils.getFileExtension, which
		// returns the text from the last dot with the dot included, for example ".png" for
		// "/img/logo.png".
		if ( fileExtension.startsWith(".")) {
			fileExtension = fileExtension.substring(1);
		}
		
		
		// The config is checked first, so a configured entry wins for the same key. For example,
		// mapping "js" to "text/javascript" in config replaces the built-in
		// "application/x-javascript".
		resultMimeType = getConfigMimeType(fileExtension);
				
		if ( resultMimeType == null ) {
			// Keys match exactly. "JPG" and "jpg" both hit, but "Jpg" or "PNG" finds nothing and
			// drops to the default below.
			resultMimeType = defaultMimeMap.get(fileExtension); 
			if ( resultMimeType == null ) {
				resultMimeType = DEFAULT_MIME_TYPE;
			}
		}
		return resultMimeType;
	}
	

	/**
	 * The cast of the context value to a typed map cannot be checked at run time, hence the
	 * suppressed warning.
	 */
	@SuppressWarnings("unchecked")
	public static String getConfigMimeType(final String extension) {
		
		String mimetype = null;
		// If the context holds nothing under this key (null), the method returns null, and the
		// caller falls back to the built-in table.
		Map<String,String> mimeMap = (Map<String,String>) GlobalContext.zget("/config/mimeTypes");
		
		if (mimeMap != null) {
			// A config map that has no entry for the extension also yields null here, with the
			// same fallback.
			mimetype = mimeMap.get(extension);
		}

		// Returns the configured type or null; it never substitutes the default itself, so a
		// direct caller must handle null.
		return mimetype;
	}
	/**
	 * Default mime types by file extension
	 * 
	 */
	private static final Map<String, String> defaultMimeMap = new HashMap<String,String>();
	static {
		// The static block runs once when the class loads; within it, a later put for an existing
		// key would replace the earlier value.
		defaultMimeMap.put("json", "application/json");
		defaultMimeMap.put("STL", "application/SLA");
		defaultMimeMap.put("stl", "application/SLA");
		defaultMimeMap.put("STEP", "application/STEP");
		defaultMimeMap.put("STP", "application/STEP");
		defaultMimeMap.put("step", "application/STEP");
		defaultMimeMap.put("stp", "application/STEP");
		defaultMimeMap.put("DGW", "application/acad");
		defaultMimeMap.put("dgw", "application/acad");
		defaultMimeMap.put("CCAD", "application/clariscad");
		defaultMimeMap.put("DRW", "application/drafting");
		defaultMimeMap.put("DXF", "application/dxf");
		defaultMimeMap.put("dxf", "application/dxf");
		defaultMimeMap.put("UNV", "application/i-deas");
		defaultMimeMap.put("unv", "application/i-deas");
		defaultMimeMap.put("IGES", "application/iges");
		defaultMimeMap.put("IGS", "application/iges");
		defaultMimeMap.put("iges", "application/iges");
		defaultMimeMap.put("igs", "application/iges");
		defaultMimeMap.put("bin", "application/octet-stream");
		// Several unrelated extensions, such as bin, class, db and exe, share the generic binary
		// type.
		defaultMimeMap.put("class", "application/octet-stream"); 
		defaultMimeMap.put("oda", "application/oda");
		defaultMimeMap.put("pdf", "application/pdf");
		defaultMimeMap.put("PS", "application/postscript");
		defaultMimeMap.put("ai", "application/postscript");
		defaultMimeMap.put("eps", "application/postscript");
		defaultMimeMap.put("ps", "application/postscript");
		defaultMimeMap.put("PRT", "application/pro_eng");
		defaultMimeMap.put("prt", "application/pro_eng");
		defaultMimeMap.put("SET", "application/set");
		defaultMimeMap.put("set", "application/set");
		defaultMimeMap.put("SOL", "application/solids");
		defaultMimeMap.put("VDA", "application/vda");
		defaultMimeMap.put("vda", "application/vda");
		defaultMimeMap.put("123", "application/vnd.lotus-1-2-3");
		defaultMimeMap.put("wk1", "application/vnd.lotus-1-2-3");
		defaultMimeMap.put("wk3", "application/vnd.lotus-1-2-3");
		defaultMimeMap.put("wk4", "application/vnd.lotus-1-2-3");
		defaultMimeMap.put("apr", "application/vnd.lotus-approach");
		defaultMimeMap.put("vew", "application/vnd.lotus-approach");
		defaultMimeMap.put("pre", "application/vnd.lotus-freelance"); 
		defaultMimeMap.put("prz", "application/vnd.lotus-freelance");
		defaultMimeMap.put("or2", "application/vnd.lotus-organizer");
		defaultMimeMap.put("or3", "application/vnd.lotus-organizer");
		defaultMimeMap.put("org", "application/vnd.lotus-organizer");
		defaultMimeMap.put("scm", "application/vnd.lotus-screencam");
		defaultMimeMap.put("lwp", "application/vnd.lotus-wordpro");
		defaultMimeMap.put("sam", "application/vnd.lotus-wordpro");
		defaultMimeMap.put("bcpio", "application/x-bcpio");
		defaultMimeMap.put("bsh", "application/x-bsh");
		defaultMimeMap.put("cpio", "application/x-cpio");
		defaultMimeMap.put("csh", "application/x-csh");
		defaultMimeMap.put("dvi", "application/x-dvi");
		defaultMimeMap.put("prs", "application/x-freelance");
		defaultMimeMap.put("gtar", "application/x-gtar");
		defaultMimeMap.put("hdf", "application/x-hdf");
		defaultMimeMap.put("js", "application/x-javascript");
		defaultMimeMap.put("ksh", "application/x-ksh");
		defaultMimeMap.put("cdf", "application/x-netcdf");
		defaultMimeMap.put("nc", "application/x-netcdf");
		defaultMimeMap.put("pcl", "application/x-pcl");
		defaultMimeMap.put("rtf", "application/x-rtf");
		defaultMimeMap.put("sh", "application/x-sh");
		defaultMimeMap.put("shar", "application/x-shar");
		// "smd" is given the same type as "json".
		defaultMimeMap.put("smd", "application/json");
		defaultMimeMap.put("db","application/octet-stream");
		defaultMimeMap.put("sv4cpio", "application/x-sv4cpio");
		defaultMimeMap.put("sv4crc", "application/x-sv4crc");
		defaultMimeMap.put("tcl", "application/x-tcl");
		defaultMimeMap.put("tex", "application/x-tex");
		defaultMimeMap.put("texi", "application/x-texinfo");
		defaultMimeMap.put("texinfo", "application/x-texinfo");
		defaultMimeMap.put("roff", "application/x-troff");
		defaultMimeMap.put("t", "application/x-troff");
		defaultMimeMap.put("tr", "application/x-troff");
		defaultMimeMap.put("man", "application/x-troff-man");
		defaultMimeMap.put("me", "application/x-troff-me");
		defaultMimeMap.put("ms", "application/x-troff-ms");
		defaultMimeMap.put("src", "application/x-wais-source");
		defaultMimeMap.put("der", "application/x-x509-ca-cert");
		defaultMimeMap.put("au", "audio/basic");
		defaultMimeMap.put("snd", "audio/basic");
		defaultMimeMap.put("aif", "audio/x-aiff");
		defaultMimeMap.put("aifc", "audio/x-aiff");
		defaultMimeMap.put("aiff", "audio/x-aiff");
		defaultMimeMap.put("wav", "audio/x-wav");
		defaultMimeMap.put("mp2", "audio/mpeg");
		defaultMimeMap.put("mp3", "audio/mpeg");
		defaultMimeMap.put("mpga", "audio/mpeg");
		defaultMimeMap.put("bmp", "image/bmp");
		defaultMimeMap.put("ras", "image/cmu-raster");
		defaultMimeMap.put("gif", "image/gif");
		defaultMimeMap.put("ief", "image/ief");
		defaultMimeMap.put("JPE", "image/jpeg");
		defaultMimeMap.put("JPEG", "image/jpeg");
		defaultMimeMap.put("JPG", "image/jpeg");
		defaultMimeMap.put("jpe", "image/jpeg");
		defaultMimeMap.put("jpeg", "image/jpeg");
		defaultMimeMap.put("jpg", "image/jpeg");
		defaultMimeMap.put("png", "image/png");      
		defaultMimeMap.put("svg", "image/svg+xml");
		defaultMimeMap.put("tif", "image/tiff");
		defaultMimeMap.put("tiff", "image/tiff");
		defaultMimeMap.put("pnm", "image/x-portable-anymap");
		defaultMimeMap.put("pbm", "image/x-portable-bitmap");
		defaultMimeMap.put("pgm", "image/x-portable-graymap");
		defaultMimeMap.put("ppm", "image/x-portable-pixmap");
		defaultMimeMap.put("rgb", "image/x-rgb");
		defaultMimeMap.put("xbm", "image/x-xbitmap");
		defaultMimeMap.put("xpm", "image/x-xpixmap");
		defaultMimeMap.put("xwd", "image/x-xwindowdump");
		defaultMimeMap.put("gz", "multipart/x-gzip");
		defaultMimeMap.put("tar", "multipart/x-tar");
		defaultMimeMap.put("ustar", "multipart/x-ustar");
		defaultMimeMap.put("zip", "multipart/x-zip");
		defaultMimeMap.put("exe", "application/octet-stream");  
		defaultMimeMap.put("css", "text/css");
		defaultMimeMap.put("s", "text/css");
		defaultMimeMap.put("htm", "text/html");
		defaultMimeMap.put("html", "text/html");    
		// Entries that map to text/plain give the same result as a miss, because the default is
		// also text/plain.
		defaultMimeMap.put("C", "text/plain");
		defaultMimeMap.put("c", "text/plain");
		defaultMimeMap.put("cc", "text/plain");
		defaultMimeMap.put("com", "text/plain");
		defaultMimeMap.put("conf", "text/plain");
		defaultMimeMap.put("cxx", "text/plain");
		defaultMimeMap.put("def", "text/plain");
		defaultMimeMap.put("f90", "text/plain");
		defaultMimeMap.put("for", "text/plain");
		defaultMimeMap.put("h", "text/plain");
		defaultMimeMap.put("hh", "text/plain");
		defaultMimeMap.put("java", "text/plain");
		defaultMimeMap.put("list", "text/plain");
		defaultMimeMap.put("log", "text/plain");
		defaultMimeMap.put("lst", "text/plain");
		defaultMimeMap.put("m", "text/plain");
		defaultMimeMap.put("mar", "text/plain");
		defaultMimeMap.put("sdml", "text/plain");
		defaultMimeMap.put("txt", "text/plain");
		defaultMimeMap.put("rtx", "text/richtext");
		defaultMimeMap.put("tsv", "text/tab-separated-values");
		defaultMimeMap.put("asm", "text/x-asm");
		defaultMimeMap.put("etx", "text/x-setext");
		defaultMimeMap.put("htmls", "text/x-ssi-html");
		defaultMimeMap.put("shtml", "text/x-ssi-html");
		defaultMimeMap.put("uil", "text/x-uil");
		defaultMimeMap.put("latex", "application/x-latex");
		defaultMimeMap.put("uu", "text/x-uuencode");  
		defaultMimeMap.put("sgm", "text/sgml");
		defaultMimeMap.put("sgml", "text/sgml");    
		defaultMimeMap.put("MPE", "video/mpeg");
		defaultMimeMap.put("MPEG", "video/mpeg");
		defaultMimeMap.put("MPG", "video/mpeg");
		defaultMimeMap.put("mpe", "video/mpeg");
		defaultMimeMap.put("mpeg", "video/mpeg");
		defaultMimeMap.put("mpg", "video/mpeg");
		defaultMimeMap.put("mov", "video/quicktime");
		defaultMimeMap.put("qt", "video/quicktime");
		defaultMimeMap.put("mjpg", "video/x-motion-jpeg");
		defaultMimeMap.put("avi", "video/x-msvideo");
		defaultMimeMap.put("movie", "video/x-sgi-movie");
		defaultMimeMap.put("mime", "www/mime");
		// "*" and "*.*" are literal keys with no wildcard meaning. They match only an extension
		// that is exactly that text, for example an input of ".*" stripped to "*".
		defaultMimeMap.put("*", "www/unknown");
		defaultMimeMap.put("*.*", "www/unknown");
		// VRML Mime Types
		defaultMimeMap.put("wrl", "x-world/x-vrml"); 
		// misc
		defaultMimeMap.put("xml", "text/xml");
		// "dtd" maps to text/xml while "xsl" on the next line maps to application/xml, so related
		// XML extensions do not share one type.
		defaultMimeMap.put("dtd", "text/xml");
		defaultMimeMap.put("xsl", "application/xml");
		// Microsoft Office
		defaultMimeMap.put("doc", "application/msword");
		// The Office entries are lower case only, so "PPT" or "XLS" falls back to text/plain
		// unless the config maps them.
		defaultMimeMap.put("ppt", "application/vnd.ms-powerpoint");
		defaultMimeMap.put("xls", "application/vnd.ms-excel");		
	}
	
}
