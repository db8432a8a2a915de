/*
 * Static helpers for the command-line tasks. They walk, filter, copy and delete file trees; read
 * and write properties, text and XML files; map the OS name and architecture through mapping
 * properties files; and turn an Ivy resolve report into a resolved-info file. writeResolvedInfo
 * writes .zero/private/resolved.properties under an application root, and getResolvedProperty,
 * getResolvedJars and getDependentProjectExpandedDirs read that file back, so its key names link
 * them. Beyond the logger and the compiled application-name pattern, the class keeps no state: the
 * methods work on their arguments, the file system, system properties, the environment and the
 * global context.
 */
package zero.cli.tasks.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliConstants;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.repo.management.ClasspathInfo;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ProjectArtifacts;
import zero.cli.tasks.repo.management.ZeroArtifactCallable;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ToolsUtils
	implements CliConstants {
	/**
	 * Passed as the source class name on every LogHelper call, so log records name this class.
	 */
	private static final String CLASS_NAME = ToolsUtils.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * These names fix the per-application layout: <root>/.zero/shared and <root>/.zero/private,
	 * with resolved.properties inside the private directory.
	 */
	private static final String RESOLVED_PROPERTIES = "resolved.properties";
	private static final String DOT_ZERO = ".zero";
	private static final String ZERO_SHARED = "shared";
	private static final String ZERO_PRIVATE = "private";

	/**
	 * Accepts a name only by a plain, case-sensitive suffix test, so ".jar" does not accept
	 * "A.JAR". A directory whose name ends with the suffix is also accepted, and the dir argument
	 * is ignored.
	 */
	public static class FileExtensionFilter
		implements FilenameFilter
	{
		private String extension;
		
		public FileExtensionFilter(String extension) {
			this.extension = extension;
		}
		
		public boolean accept(File dir, String name) {
			if(name.endsWith(this.extension)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Accepts any existing directory, hidden ones included; callers that skip hidden directories
	 * check isHidden themselves.
	 */
	public static class DirectoryFileFilter
		implements FileFilter
	{
	
		public boolean accept(File pathname) {
			if(pathname.exists() && pathname.isDirectory()) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	/**
	 * Same as DirectoryFileFilter, but also rejects anything File.isHidden reports as hidden.
	 */
	public static class NonHiddenDirectoryFileFilter
		implements FileFilter
	{
	
		public boolean accept(File pathname) {
			if(pathname.exists() && pathname.isDirectory() && !pathname.isHidden()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Accepts anything that exists and is not a directory, so it keeps regular files and drops
	 * subdirectories from a listing.
	 */
	public static class FileOnlyFilter
		implements FileFilter
	{
	
		public boolean accept(File pathname) {
			if(pathname.exists() && !pathname.isDirectory()) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	/**
	 * One entry from a tree walk: jarPath is the path relative to the removed base directory,
	 * realFileName is the canonical path, and isDirectory records whether the entry itself is a
	 * directory.
	 */
	public static class FileInfo {
		public String jarPath;
		public String packageName;
		public String realFileName;
		public boolean isDirectory = false;
		
		public FileInfo(String fn, String rfn, String pn, boolean isDir) {
			this.jarPath = fn;
			this.realFileName = rfn;
			this.packageName = pn;
			this.isDirectory = isDir;
		}
	}
	
	/**
	 * Names are made relative to dir itself. Because no extension is given, includeEmpties decides
	 * whether subdirectories appear as entries as well as files.
	 */
	public static ArrayList<FileInfo> getAllFilesInTree(File dir, boolean includeEmpties, boolean includeHidden) throws IOException {
		return ToolsUtils.getAllFilesOfTypeInTree(dir, null, dir, includeEmpties, includeHidden);
	}
	
	/**
	 * The base is made canonical here because removeDirectoryFromFilename compares it with
	 * canonical file paths; an absolute but non-canonical base would otherwise never match as a
	 * prefix.
	 */
	public static ArrayList<FileInfo> getAllFilesOfTypeInTree(File directory, String extension, File dirToRemove, boolean includeEmpties, boolean includeHidden) throws IOException {
		if(log.isLoggable(Level.FINER)) {
			log.finer("dirToRemove: " + dirToRemove + ", directories: " + directory.getPath());
		}
		ArrayList<File> dirList = new ArrayList<File>();
		dirList.add(directory);
		String removedDir = null;
		removedDir = dirToRemove.getCanonicalPath();
		return getAllFilesOfTypeInTree(dirList, extension, removedDir, includeEmpties, includeHidden);
	}
	
	/**
	 * Breadth-first walk that uses the directories list as a work queue, so the caller's list is
	 * emptied by the call. With no extension and includeEmpties set, listFiles() returns
	 * subdirectories too, and they appear as entries with isDirectory true. Without
	 * includeEmpties, only non-directories are returned. With an extension, only names ending in
	 * it are returned.
	 */
	public static ArrayList<FileInfo> getAllFilesOfTypeInTree(ArrayList<File> directories, String extension, String dirToRemove, boolean includeEmpties, boolean includeHidden) throws IOException {
		if(log.isLoggable(Level.FINER)) {
			log.finer("dirToRemove: " + dirToRemove + ", directories: " + directories.toString());
		}
			
		ArrayList<FileInfo> fi = new ArrayList<FileInfo>();
		while(directories.size() > 0) {
			// Taking from the front and appending subdirectories at the back makes the walk level
			// by level: shallower entries come before deeper ones.
			File directory = directories.remove(0);
			if(log.isLoggable(Level.FINER)) {
				log.finer("checking directory: " + directory.getPath());
			}
			if(directory.exists() && directory.isDirectory()) {
				File[] files;
				if(extension == null) {
					if(includeEmpties) {
						files = directory.listFiles();
					} else {
						files = directory.listFiles(new FileOnlyFilter());
					}
				} else {
					files = directory.listFiles(new FileExtensionFilter(extension));
				}
				for(File f : files) {
					if(f.exists()) {
						fi.add(removeDirectoryFromFilename(dirToRemove, f, null));
					}
				}
				// Subdirectories are listed with their own filter so that the extension filter
				// never stops the walk from descending.
				File[] dirs = directory.listFiles(new DirectoryFileFilter());
				for(File d : dirs) {
					if(!d.isHidden() || includeHidden) {	// skip hidden directories unless includeHidden set to true
						directories.add(d);
					}
				}
			}
		}
		return fi;
	}
	
	/**
	 * Copies a single file. If target is an existing directory, the copy lands inside it under the
	 * source's name. If target is an existing file, it is deleted first, and a failed delete
	 * throws CliException. A missing source is only logged at INFO and nothing is thrown.
	 */
	public static void copyFile(File source, File target)
		throws IOException, CliException {
		String sourceMethod = "copyFile";
		if (source.exists()) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "copying file from : " + source.getCanonicalPath() + " to: " + target.getCanonicalPath());
			//
			// What we are copying needs to be a file. If it isn't,
			// we need to make it one.
			//
			File _target = target;
			if (_target.isDirectory()) {
				// Example: source /a/b.txt and target directory /out give /out/b.txt.
				_target = createFile(target, source.getName());
			} else if (_target.exists()) {
				if (!_target.delete()) {
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", getPath(_target)));
					throw new CliException();
				}
			}
			//
			// Copy the file
			//
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(source);
				// The parent is created first so that a target path under directories that do not
				// yet exist can still be opened for writing.
				mkdirs(_target.getParentFile());
				out = new FileOutputStream(_target);
				// copyStream closes both streams itself. The closes in the finally block then have
				// no effect, because closing an already closed file stream does nothing, but they
				// still release the streams if copyStream is never reached.
				copyStream(in, out);
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
		} else {
			LogHelper.log(
				log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("fileDoesNotExist", source.getAbsolutePath()));
		}
	}
	
	/**
	 * Like copyFile(source, target), except that when target is a directory the source's path
	 * below relativeTo is kept. For example, source /src/x/y/z.txt with relativeTo /src and target
	 * /out gives /out/x/y/z.txt. Here a failed delete throws CliException carrying the message.
	 */
	public static void copyFile(File source, File relativeTo, File target)
		throws IOException, CliException {
		String sourceMethod = "copyFile";
		if (source.exists()) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "copying file from : " + source.getCanonicalPath() + " to: " + target.getCanonicalPath());
			//
			// What we are copying needs to be a file. If it isn't,
			// we need to make it one.
			//
			File _target = target;
			if (_target.isDirectory()) {
				_target = createFile(target, source, relativeTo);
			} else if (_target.exists()) {
				if (!_target.delete()) {
					String msg = Messages.getString("Zero.deleteFailed", getPath(target));
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);
					throw new CliException(msg);
				}
			}
			//
			// Copy the file
			//
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(source);
				mkdirs(_target.getParentFile());
				out = new FileOutputStream(_target);
				copyStream(in, out);
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
		} else {
			LogHelper.log(
				log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("fileDoesNotExist", source.getAbsolutePath()));
		}
	}
	
	/**
	 * Copies through a 1024-byte buffer until read returns -1 at end of stream. Both streams are
	 * closed on success and on failure, so callers must not reuse them afterwards.
	 */
	public static void copyStream(InputStream in, OutputStream out)
		throws IOException {
		byte[] buf = new byte[1024];
		try {
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Same as deleteDir(deleteMe, true): a failure is logged at SEVERE.
	 */
	public static boolean deleteDir(File deleteMe) {
		return deleteDir(deleteMe, true);
	}
	
	/**
	 * Deletes a file or, recursively, a directory tree. Null or missing input counts as success.
	 * For a directory, children go first, because File.delete only removes an empty directory; a
	 * child that cannot be removed makes the final delete of the directory itself return false.
	 */
	public static boolean deleteDir(File deleteMe, boolean logErrors) {
		boolean ret = true;
		if(deleteMe == null) {
			return true;
		}
		if(!deleteMe.exists()) {
			ret = true;
		} else if(!deleteMe.isDirectory()) {
		    ret = deleteMe.delete();
		} else {
		    //rmrf
		    File[] files = deleteMe.listFiles();
		    for(File f : files) {
				// The recursive call uses the one-argument overload, so failures below the top
				// level are logged at SEVERE whatever logErrors is.
				ret = deleteDir(f);
			}
			ret &= deleteMe.delete();
		}
		
		if(log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, "deleteDir", "deleteDir " + getPath(deleteMe) + " returning: " + ret);
		}
		
		// Passing logErrors as false lets callers try a delete and handle a false result
		// themselves without a SEVERE record.
		if(!ret && logErrors) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, "deleteDir", Messages.getString("Zero.deleteFailed", getPath(deleteMe)));
		}
		return ret;
	}
	
	//
	// The pattern matches optional leading spaces, then a letter, digit or '_',
	// followed by any number of letters, digits, '_', '.' or spaces.
	// Example: "sdfs fsdf_sdf .sd.fs" is valid: "-.,fsfsdfs  fsdf" is not
	//
	private static Pattern p = Pattern.compile("(\\u0020*)[A-Za-z0-9_][\\u0020A-Za-z0-9_.]*");
	/**
	 * matches() requires the whole string to fit the pattern. "my app.v2" and "  x" pass. ".app"
	 * and "a-b" fail, and so does the empty string, because at least one letter, digit or '_' is
	 * required.
	 */
	public static boolean validateAppName(String appName) {
		Matcher matcher = p.matcher(appName);
		boolean result = matcher.matches();
		return result;
	}
	
	/**
	 * Collects files only, never directories, into a new list.
	 */
	public static List<File> listFiles(File dir, FileFilter filter, boolean traverse) {
		List<File> files = new ArrayList<File>();
		listFiles(files, dir, filter, traverse, false);
		return files;
	}
	
	/**
	 * With includeDirs set, directories accepted by the filter are added alongside files.
	 */
	public static List<File> listFiles(File dir, FileFilter filter, boolean traverse, boolean includeDirs) {
		List<File> files = new ArrayList<File>();
		listFiles(files, dir, filter, traverse, includeDirs);
		return files;
	}
	
	public static void listFiles(List<File> files, File dir, FileFilter filter, boolean traverse) {
		listFiles(files, dir, filter, traverse, false);
	}
	
	/**
	 * The filter is applied to each directory's entries, but descent uses a separate
	 * directory-only filter, so subdirectories are visited even when the filter rejects them,
	 * hidden ones included. A dir that cannot be listed (null from listFiles) adds nothing and
	 * stops descent. Each directory's own matches are added before its subdirectories' contents.
	 */
	public static void listFiles(List<File> files, File dir, FileFilter filter, boolean traverse, boolean includeDirs) {
		File[] children = dir.listFiles(filter);
		if (children != null) {
			for (File f : children) {
				if (f.isFile()) {
					files.add(f);
				} else if(includeDirs && f.isDirectory()) {
				    files.add(f);
				}
			}
			if (traverse) {
				File[] subdirs = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return new File(dir, name).isDirectory();
					}
				});
				for (File d : subdirs) {
					listFiles(files, d, filter, traverse, includeDirs);
				}
			}
		}
	}
	
	/**
	 * A null filter lists every entry. As File.listFiles does, this returns null when srcDir is
	 * not a listable directory.
	 */
	public static File[] listFiles(File srcDir, FileFilter filter) {
		File[] files = null;
		if (filter != null) {
			files = srcDir.listFiles(filter);
		} else {
			files = srcDir.listFiles();
		}
		return files;
	}
	
	/**
	 * Delete all files matching the filter in the tree.
	 */
	public static void deleteFiles(File dir, FilenameFilter filter) {
		deleteFiles(dir, filter, true);
	}
	
	/**
	 * Deletes only regular files that the filter accepts; directories are never removed, even when
	 * they match. A failed delete is logged as a warning and the walk goes on. With traverse
	 * false, only dir itself is cleaned.
	 */
	public static void deleteFiles(File dir, FilenameFilter filter, boolean traverse) {
		String sourceMethod = "deleteFiles";
		File[] children = dir.listFiles(filter);
		for (File f : children) {
			if (f.isFile() && !f.delete()) {
				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,  Messages.getString("Zero.deleteFailed", getPath(f)));
			}
		}
		if (traverse) {
			File[] subdirs = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return new File(dir, name).isDirectory();
				}
			});
			for (File d : subdirs) {
				// The deeper levels are reached through the two-argument overload, which always
				// traverses.
				deleteFiles(d, filter);
			}
		}
	}
	
	/**
	 * Each entry's canonical path is tested against the exclude expressions before anything is
	 * copied, so an excluded directory skips its whole subtree. Target directories are created
	 * even when they end up empty, and files go through copyFile, which replaces existing targets.
	 */
	public static void copyDirectory(File source, File target, List<String> excludes) 
		throws IOException, CliException {
		if (!isMatched(source.getCanonicalPath(), excludes)) {
			if (source.isDirectory()) {
				mkdirs(target);
				String[] children = source.list();
				for (int i = 0; i < children.length; i++) {
				    copyDirectory(new File(source, children[i]), new File(target, children[i]), excludes);
				}
			} else {
				copyFile(source, target);
			}
		}
	}
	
	public static boolean isMatched(String name, List<String> exps) {
		// Match against the name as given and with backslashes
		// normalised to forward slashes.
		String _name = name.replace("\\", "/");
		
		if (exps != null) {
			for (String exp : exps) {
				if (name.matches(exp) || _name.matches(exp)) {
					return true;
				}
			}
		}
		return false;
	}
		
	/**
	 * The prefix test ignores case, and on a match the prefix plus one separator is cut off.
	 * Example: base "/home/app" and file "/home/app/lib/a.jar" give jarPath "lib/a.jar". A file
	 * outside the base keeps its full canonical path as jarPath.
	 */
	protected static FileInfo removeDirectoryFromFilename(String dirNameToRemove, File file, String packageName) throws IOException {
		if(log.isLoggable(Level.FINER)) {
			log.finer("removing directory: " + dirNameToRemove + " from file: " + file.getCanonicalPath());
		}
		
		String realFileName = file.getCanonicalPath();
		String fileName = realFileName;
		if(fileName.toUpperCase().startsWith(dirNameToRemove.toUpperCase())) {
			fileName = fileName.substring(dirNameToRemove.length() + File.separator.length());
		}
		
		return new FileInfo(fileName, realFileName, packageName, file.isDirectory());
	}
	
	/**
	 * Returns the .jar entries, then the .zip entries, of libDir itself without descending. A
	 * missing or non-directory libDir gives an empty list.
	 */
	public static ArrayList<File> listPluginJars(File libDir) {
		ArrayList<File> files = new ArrayList<File>();
		if (libDir.exists() && libDir.isDirectory()) {
			files.addAll(Arrays.asList(libDir.listFiles(new FileExtensionFilter(".jar"))));
			files.addAll(Arrays.asList(libDir.listFiles(new FileExtensionFilter(".zip"))));
		}
		return files;
	}
	
	/**
	 * Only joins path segments; nothing on disk is created or checked. Example: (root, "config",
	 * "ivy.xml") gives root/config/ivy.xml.
	 */
	public static File createFile(File base, String... pathSegment) {
		File f = base;
		for (String s : pathSegment) {
			f = new File(f, s);
		}
		return f;
	}
	
	/**
	 * Creates a File whose path is relative to some root directory (relativeTo) below a base
	 * (i.e. the destination directory).
	 */
	public static File createFile(File base, File source, File relativeTo) throws IOException {
		// Climbs from the source's parent towards relativeTo, collecting names, then appends them
		// to base in reverse. Example: source /r/a/b/c.txt, relativeTo /r, base /t collect [c.txt,
		// b, a] and give /t/a/b/c.txt.
		File f = base;
		List <String> segments = new ArrayList<String>();
		segments.add(source.getName());
		File _t = source.getParentFile();
		int maxLoop = 0;
		// Paths are compared in canonical form, so "/r/./a" and "/r/a" count as the same
		// directory.
		while(_t != null && !_t.getCanonicalPath().equals(relativeTo.getCanonicalPath())) {
			// Caps the climb at 15 parent names, so a relativeTo that is not an ancestor stops at
			// the file system root or after 15 levels, whichever comes first.
			if(++maxLoop > 15) {
				break;
			}
			segments.add(_t.getName());
			_t = _t.getParentFile();
		}
		for(int i = segments.size()-1; i >= 0; i--) {
			f = new File(f, segments.get(i));
		}
		
		return f;		
	}
	
	/**
	 * Splits the resolved "classpath" property on the platform path separator. A missing key gives
	 * an empty list. Reading also creates .zero/private, through getZeroResolvedProperty.
	 */
	public static List<File> getResolvedJars(File appRootDir, File zeroHome) throws IOException, CliException {
		ArrayList<File> files = new ArrayList<File> ();
		String cpString = getResolvedProperty(appRootDir, "classpath");
		if (cpString != null) {
			StringTokenizer st = new StringTokenizer(cpString,  File.pathSeparator);
			while (st.hasMoreElements()) {
				String file = st.nextToken();
				if (file.startsWith("${zerohome}")) {
					// Example: "${zerohome}/lib/a.jar" with zeroHome /opt/z becomes
					// "/opt/z/lib/a.jar".
					file = zeroHome.getCanonicalPath() + file.substring("${zerohome}".length());
				}
				//
				// Normalise Windows path separators to forward slashes.
				//
				file = file.replace('\\', '/');
				files.add(new File(file));
			}
		}
		return files;
	}
	
	/**
	 * Builds <home>/.zero; like the two methods below, it only forms a path and creates nothing.
	 */
	public static File getDotZero(File home) {
		return new File(home, DOT_ZERO);
	}
	
	public static File getZeroShared(File home) {
		return new File( getDotZero(home), ZERO_SHARED);
	}
	
	public static File getZeroPrivate(File home) {
		return new File(getDotZero(home), ZERO_PRIVATE);
	}
	
	/**
	 * Creates the private directory as a side effect, so that writers can open the file directly.
	 * Readers trigger the same creation, and a failure throws CliException.
	 */
	public static File getZeroResolvedProperty(File home) throws CliException {
		File privateDir = getZeroPrivate(home);
		mkdirs(privateDir);
		return new File(privateDir, RESOLVED_PROPERTIES);
	}
	
	/**
	 * Returns null both when the file does not exist yet and when the key is absent.
	 */
	public static String getResolvedProperty(File appHome, String key) throws IOException, CliException {
		File resolvedPropsFile = getZeroResolvedProperty(appHome);
		return getProperty(resolvedPropsFile, key);
	}
	
	/**
	 * Reads the whole file, changes one key and rewrites the whole file, so other keys are kept.
	 * The return value is the value just set, read back from memory.
	 */
	public static String setResolvedProperty(File appHome, String key, String value) throws IOException, FileNotFoundException, CliException {
		File resolvedPropsFile = getZeroResolvedProperty(appHome);
		Properties resolvedProps = getProperties(resolvedPropsFile);
		resolvedProps.setProperty(key, value);
		storeProperties(resolvedProps, resolvedPropsFile);
		return resolvedProps.getProperty(key);
	}
	
	public static String getProperty(File propertyFile, String key) throws IOException {
		Properties props = getProperties(propertyFile);
		return props.getProperty(key);
	}
	
	/**
	 * A missing file gives an empty Properties rather than an error, which lets callers treat "not
	 * yet written" as "no keys".
	 */
	public static Properties getProperties(File propsFile) throws IOException {
		Properties props = new Properties();
		FileInputStream fis = null;
		if (propsFile.exists()) {
			try {
				fis = new FileInputStream(propsFile);
				props.load(fis);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}
		return props;
	}
	
	/**
	 * Replaces the file's whole contents, with a header comment taken from Messages.
	 */
	public static void storeProperties(Properties props, File propFile) throws IOException, FileNotFoundException, CliException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(propFile);
			props.store(fos, Messages.getString("ToolsUtils.storePropertyFile"));
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Rewrites the file line by line, ending every line with the system line separator. Original
	 * line endings are therefore replaced, and the result always ends with a separator. FileReader
	 * and FileWriter use the platform default charset.
	 */
	public static void replaceToken(File file, String oldToken, String newToken)
		throws IOException, FileNotFoundException {
		StringBuilder contents = new StringBuilder();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = input.readLine()) != null) {
				//
				// Replace all occurrences of oldToken in the line with the new token.
				// Careful to make sure we don't get stuck looping forever if the
				// newToken String has oldToken in it (we skip past the replaced
				// token).
				for (int index = line.indexOf(oldToken);
						index != -1; index = line.indexOf(oldToken, index + newToken.length())) {
					// Example: line "a@@b@@", old "@@", new "X". Index 1 gives "aXb@@"; the next
					// search starts at 1 + 1 = 2, finds index 3 and gives "aXbX".
					line = line.substring(0, index) + newToken + line.substring(index + oldToken.length());
				}
				contents.append(line);
				contents.append(System.getProperty("line.separator"));
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}
		// The file is rewritten only after the reader is closed, so reading and writing never
		// overlap on the same file.
		writeContents(file, contents.toString());
	}
	
	/**
	 * Truncates and rewrites the file in the platform default charset.
	 */
	public static void writeContents(File file, String contents) throws IOException {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(contents);
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Replaces every occurrence of replace, with each search starting past the text just inserted,
	 * so a with that contains replace is not expanded again. Example: "${x}/y" with "${x}"
	 * replaced by "/home" gives "/home/y".
	 */
	public static String replaceToken(String orig, String replace, String with) {
		String sourceMethod = "replaceToken";
		String result = orig;
		for (int index = result.indexOf(replace);
		index != -1; index = result.indexOf(replace, index + with.length())) {
			String r = result.substring(0, index);
			r += with;
			// The tail is appended only when at least one character follows the token; for a token
			// at the very end, nothing remains to append.
			if (result.length() >= index + replace.length() + 1) {
				r += result.substring(index + replace.length());
			}
			result = r;
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "replaced string is \"{0}\"", new Object[] {r});
		}
		return result;
	}
	
	/**
	 * Returns the name attribute of the first <project> element; getAttribute gives "" when the
	 * attribute is absent.
	 */
	public static String getBuildProjectName(File buildXml) throws IOException, SAXException, ParserConfigurationException {
		String result = null;
		Document document  = readDocument(buildXml);
		Element element = getElement(document, "project");
		result = element.getAttribute("name");
		return result;
	}
	
	/**
	 * Sets an attribute on the first element with that tag in document order, then rewrites the
	 * whole file with indentation.
	 */
	public static void updateBuildXml(File build, String elementName, String attribute, String value)
		throws IOException, SAXException, ParserConfigurationException, TransformerConfigurationException,
		TransformerException
	{
		Document document = readDocument(build);
		Element element = getElement(document, elementName);
		element.setAttribute(attribute, value);
		writeDocument(build, document);
	}
	
	/**
	 * Scans the Ivy file as text, not as XML, so a match needs "<dependency", org="..." and
	 * name="..." all on one line. Line numbers start at 1, and 1 is also returned when the file is
	 * missing or nothing matches. The requested org and name come from Dependency's parse of the
	 * dependency string.
	 */
	public static int getDependencyLineNumber(File ivyFile, String dependency) throws IOException {
		BufferedReader input = null;
		
		Dependency dep = new Dependency(dependency);
		String requestedOrg = dep.org;
		String requestedModule = dep.name;
		int result = 1;
		
		if(ivyFile.exists()) {
			try {
				input = new BufferedReader(new FileReader(ivyFile));
				String line;
				int lineNo = 0;
				while ((line = input.readLine()) != null) {
					lineNo++;
					int index = line.indexOf("<dependency");
					if(index != -1) {
						String org = "org=\"";
						index = line.indexOf(org);
						if(index != -1) {
							// Takes the text between the quote after org=" and the next quote. On
							// <dependency org="a" name="b"/> this is "a".
							String _org = line.substring(index + org.length(), line.indexOf('\"', index + org.length()));
							if(requestedOrg.equals(_org)) {
								String name = "name=\"";
								index = line.indexOf(name);
								if(index != -1) {
									String _module = line.substring(index + name.length(), line.indexOf('\"', index + name.length()));
									if(_module.equals(requestedModule)) {
										result = lineNo;
										break;
									}
								}
							}
						}
					}
				}
			} finally {
				if(input != null) {
					input.close();
				}
			}
		}

		return result;
	}
	
	/**
	 * Serialises the whole document over the file. INDENT asks for indenting, and the xalan
	 * indent-amount property sets it to two spaces for processors that honour that key.
	 */
	public static void writeDocument(File file, Document doc)
		throws TransformerConfigurationException, TransformerException {
		Source source = new DOMSource(doc);
		Result result = new StreamResult(file);
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
		xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		xformer.transform(source, result);
	}
	
	/**
	 * The parser is namespace aware. A null file gives a null document instead of an exception.
	 */
	public static Document readDocument(File file)
		throws ParserConfigurationException, SAXException, IOException {
		Document document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		if(file != null) {
		    document = builder.parse(file);
		}
		return document;
	}
	
	/**
	 * Returns the first element with that tag in document order; NodeList.item returns null when
	 * there is none.
	 */
	public static Element getElement(Document document, String name) {
		NodeList list = document.getElementsByTagName(name);
		Element element = (Element)list.item(0);
		return element;
	}
	
	/**
	 * Builds <appRoot>/lib/<arch>/<name> from the mapped architecture and OS name, so application
	 * mapping files take part.
	 */
	public static File getNativeDir(File zeroHome, File appRoot) throws IOException, CliException {
		String arch = getOsArch(zeroHome, appRoot);
		String name = getOsName(zeroHome, appRoot);
		log.log(Level.FINE, "getNativeDir: os architecture is " + arch);
		log.log(Level.FINE, "getNativeDir: os name is " + name);
		return new File(appRoot, "lib" + File.separator + arch + File.separator + name);
	}
	
	/**
	 * Uses only the ZERO_HOME-level mappings, because no application root is passed. A missing
	 * zero home is logged at SEVERE and throws CliException.
	 */
	public static String getOsArch() throws IOException, CliException {
		String sourceMethod = "getOsArch";
		String zeroHome = getZeroHome();
		if (zeroHome == null) {
			String msg = Messages.getString("Zero.requiredParameter", "zerohome");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();
		}
		return getOsArch(new File(zeroHome), null);
	}
	
	/**
	 * sun.arch.data.model can be absent on some JVMs; a null vmSize simply skips the second lookup
	 * step below.
	 */
	public static String getOsArch(File zeroHome, File appRoot) throws IOException, CliException {
		String arch = System.getProperty("os.arch");
		log.log(Level.FINER, "getOsArch: os.arch is " + arch);
		String vmSize = System.getProperty("sun.arch.data.model");
		log.log(Level.FINER, "getOsArch: sun.arch.data.model is " + vmSize);
		return getOsArch(arch, vmSize, zeroHome, appRoot);
	}
	
	/**
	 * Maps in two steps, with app mappings ahead of the defaults in each step. First the
	 * lowercased arch is looked up. Then the mapped arch, lowercased, plus '.' plus vmSize is
	 * looked up again. Example: "AMD64" and "64". Key "amd64" maps to, say, "x86"; key "x86.64"
	 * then replaces that if present, otherwise "x86" stays. With neither file present, arch comes
	 * back unchanged, case included.
	 */
	public static String getOsArch(String arch, String vmSize, File zeroHome, File appRoot) 
			throws IOException, CliException {
		Properties appProps = null;
		if(appRoot != null) {
			File appProp = createFile(appRoot, "config", "osArchMappings.properties");
			appProps = getProperties(appProp);
		}
		File defaultProp = createFile(zeroHome, "config", "osArchMappings.properties");
		Properties defaultProps = getProperties(defaultProp);
		
		if(arch != null) {
			String key = arch.toLowerCase(Locale.US);
			if(appProps != null && appProps.containsKey(key)) {
				arch = appProps.getProperty(key);
			} else if(defaultProps.containsKey(key)) {
				arch = defaultProps.getProperty(key);
			}
		}
		
		if(arch != null && vmSize != null) {
			String key = arch.toLowerCase(Locale.US) + '.' + vmSize;
			if(appProps != null && appProps.containsKey(key)) {
				arch = appProps.getProperty(key);
			} else if(defaultProps.containsKey(key)) {
				arch = defaultProps.getProperty(key);
			}
		}
		
		return arch;
	}
	
	/**
	 * Same rules as getOsArch(): zero home from getZeroHome, no application mappings.
	 */
	public static String getOsName() throws IOException, CliException {
		String sourceMethod = "getOsName";
		String zeroHome = getZeroHome();
		if (zeroHome == null) {
			String msg = Messages.getString("Zero.requiredParameter", "zerohome");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();
		}
		
		return getOsName(new File(zeroHome), null);
	}
	
	public static String getOsName(File zeroHome, File appRoot) throws IOException, CliException {
		String name = System.getProperty("os.name");
		return getOsName(name, zeroHome, appRoot);
	}
	
	/**
	 * A single lookup on the name lowercased in Locale.US, so that a default locale with different
	 * case rules cannot change the key. The application file wins, and the default file is read
	 * only when the application file lacks the key. An unmapped name is returned unchanged.
	 */
	public static String getOsName(String name, File zeroHome, File appRoot) throws IOException, CliException {
		Properties props = null;
		if(appRoot != null) {
			File appProp = createFile(appRoot, "config", "osNameMappings.properties");
			props = getProperties(appProp);
		}
		
		String key = name.toLowerCase(Locale.US);
		if(props != null && props.containsKey(key)) {
			name = props.getProperty(key);
		} else {
			File defaultProp = createFile(zeroHome, "config", "osNameMappings.properties");
			Properties defaultProps = getProperties(defaultProp);
			if(defaultProps.containsKey(key)) {
				name = defaultProps.getProperty(key);
			}
		}
		
		return name;
	}
	
	/**
	 * The global context entry /config/zerohome takes precedence over the ZERO_HOME environment
	 * variable; null when neither is set.
	 */
	public static String getZeroHome() {
		String zerohome = (String)GlobalContext.zget("/config/zerohome");
		if(zerohome == null) {
			zerohome = System.getenv("ZERO_HOME");
		}
		return zerohome;
	}
	
	/**
	 * Returns the jars and zips directly in projectRoot/lib; empty when the root or its lib
	 * directory is missing.
	 */
	public static List<File> getProjectJars(File projectRoot) {
		List<File> result = new ArrayList<File>();
		if (projectRoot != null && projectRoot.exists() && projectRoot.isDirectory()) {
			File libDir = createFile(projectRoot, "lib");
			if (libDir.exists() && libDir.isDirectory()) {
				List<File> jars = listPluginJars(libDir);
				for (File jar : jars) {
					result.add(jar);
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes .zero/private/resolved.properties. The keys are _self (the root directory), one key
	 * per non-lib artifact module holding its module path, dependencies (module names ordered by
	 * depth), classpath, classpath.cli, classpath.cli.bootstrap, natives and zerohome. A null
	 * rootDir or a missing repository throws CliException, and the missing-repository check
	 * happens before any file is written.
	 */
	public static void writeResolvedInfo(ResolveReport report, ToolsContext context, File rootDir) throws IOException, CliException {
		String sourceMethod = "writeResolvedInfo";
		
		if(rootDir == null) {
			throw new CliException(Messages.getString("ToolsUtils.rootDirNull"));
		}
		
		// root module
		Dependency rootDependency = new Dependency(report.getModuleDescriptor().getModuleRevisionId().toString());
		String rootModule = rootDependency.getName();
		
		Properties props = new Properties();
		
		props.put("_self", rootDir.getCanonicalPath());
		
		// all modules except the root module
		for(Artifact artifact : (List<Artifact>) report.getArtifacts()) {
			
			String module = artifact.getName();
			
			if(!rootDependency.equals(new Dependency(artifact.getModuleRevisionId().toString()))) {
				ClasspathInfo entry = context.getPaths().get(module);
				if(entry != null && entry.getModulePath() != null && entry.getType() != ClasspathInfo.Type.lib) {
					props.put(module, entry.getModulePath().getCanonicalPath());
				}
			}
		}
		
		List<IvyNode> nodes = report.getDependencies();
		
		//
		// Walk the dependency stack for this project building a map of dependencies and their
		// depth into the stack.
		//
		int[] dependencyDepth = new int[nodes.size()];
		Map<String, Integer> dependencyIndex = new HashMap<String, Integer>(dependencyDepth.length);
		Map<String, DependencyDescriptor[]> dependencyMap = new HashMap<String, DependencyDescriptor[]>(dependencyDepth.length);
		
		// Only nodes that are not skipped get an index and a dependency list; a later node with
		// the same module name replaces an earlier one.
		for(int i = 0; i < nodes.size(); i++) {
			IvyNode node = nodes.get(i);
			
			if(!isSkipNode(node, rootDependency)) {
			    // from this node, get the list of dependencies
				String moduleName = node.getModuleId().getName();
				dependencyIndex.put(moduleName, Integer.valueOf(i));
				dependencyMap.put(moduleName, node.getDescriptor().getDependencies());
			}
		}
		
		// seed the root dependencies of the system (at level 0)
		walk(report.getModuleDescriptor().getDependencies(), dependencyDepth, dependencyIndex, dependencyMap, 0);
		
		//
		// Build classpath information string, ordered by dependency depth.
		//    The CLI classpath of the zero kernel module also becomes the bootstrap classpath.
		//
		String zeroKernel = "zero.kernel";
		// The root module comes first, then modules by rising depth, keeping report order within a
		// depth. Example: root R depends on A and B, and A depends on B. B is met at depth 0 and
		// again at depth 1 through A, so it keeps 1 and the list is "R,A,B".
		StringBuilder depends = new StringBuilder(rootModule);
		for (int i = 0; i < dependencyDepth.length; i++) {
			for (int j = 0; j < dependencyDepth.length; j++) {
				if (dependencyDepth[j] == i) {
					IvyNode node = nodes.get(j);
					if (!isSkipNode(node, rootDependency)) {
						String moduleName = node.getModuleId().getName();
						depends.append(',').append(moduleName);
					}
				}
			}
		}
		props.put("dependencies", depends.toString());
		
		StringBuilder cpsb = new StringBuilder();
		StringBuilder cli_cpsb = new StringBuilder();
		StringBuilder cli_tasks_bootstrap_cpsb = new StringBuilder();
		// The root's own name is the first token, so its classpath entries lead each classpath.
		StringTokenizer st = new StringTokenizer(depends.toString(), ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			ClasspathInfo entry = context.getPaths().get(token);
			if (entry != null) {
				for(File path : entry.getClasspath()) {
					// isIncluded gates only the main classpath; CLI classpath entries are added
					// for every module that has an entry.
					if(entry.isIncluded()) {
						if (cpsb.length() > 0) {
							cpsb.append(File.pathSeparatorChar);
						}
						cpsb.append(path.getCanonicalPath());
					}
				}
				for(File path : entry.getCliClasspath()) {
					if (cli_cpsb.length() > 0) {
						cli_cpsb.append(File.pathSeparatorChar);
					}
					cli_cpsb.append(path.getCanonicalPath());
				}
				// The zero.kernel module's CLI classpath is also written on its own as the
				// bootstrap classpath.
				if(zeroKernel.equals(token)) {
					for(File path : entry.getCliClasspath()) {
						if(cli_tasks_bootstrap_cpsb.length() > 0) {
							cli_tasks_bootstrap_cpsb.append(File.pathSeparatorChar);
						}
						cli_tasks_bootstrap_cpsb.append(path.getCanonicalPath());
					}
				}
			}
		}
		props.put("classpath", cpsb.toString());
		props.put("classpath.cli", cli_cpsb.toString());
		props.put("classpath.cli.bootstrap", cli_tasks_bootstrap_cpsb.toString()); // startup classpath
		
		//
		// Build platform-specific native library path information string
		//
		Repository repository = context.getRepository();
		if (repository == null) {
			String msg = Messages.getString("Zero.repositoryNotFound");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException(msg);
		}
		File zeroHome = repository.getZerohome();
		
		StringBuilder nsb = new StringBuilder();
		for (File dir : context.getNativeIncludeDirectories()) {
			if (nsb.length() > 0) {
				nsb.append(File.pathSeparatorChar);
			}
			nsb.append(dir.getCanonicalPath());
		}
		props.put("natives", nsb.toString());
		props.put("zerohome", zeroHome.getCanonicalPath());
		
		//
		// Output file to .zero/private/resolved.properties
		//
		File privateDir = getZeroPrivate(rootDir);
		mkdirs(privateDir);
		File resolvedInfo = getZeroResolvedProperty(rootDir);
		FileOutputStream fos = null;
		try {
			// The file is replaced whole, so keys from earlier runs that are not written again are
			// lost.
			fos = new FileOutputStream(resolvedInfo);
			props.store(fos,  "Resolved Info");
		} finally {
			if(fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Returns null when resolved.properties does not exist, and otherwise a possibly empty list.
	 * Each name in "dependencies" is looked up as a key, which is the module path
	 * writeResolvedInfo stored, and only existing directories are kept, in dependency order.
	 * Lib-type modules were never given a key, so they drop out.
	 */
	public static List<File> getDependentProjectExpandedDirs(File appHome) throws IOException, CliException {
		Properties resolvedProps = new Properties();
		FileInputStream fis = null;
		File resolvedPropsFile = getZeroResolvedProperty(appHome);
		List<File> expandedDirs = new ArrayList<File>();
		if(resolvedPropsFile.exists()) {
			try {
				fis = new FileInputStream(resolvedPropsFile);
				resolvedProps.load(fis);
			} finally {
				if(fis != null) {
					fis.close();
				}
			}
			String dependencies = resolvedProps.getProperty("dependencies", "");
			StringTokenizer dependenciesTokens = new StringTokenizer(dependencies, ",");
			while(dependenciesTokens.hasMoreTokens()) {
				String dependency = dependenciesTokens.nextToken();
				String directory = resolvedProps.getProperty(dependency);
				if(directory != null) {
					File dir = new File(directory);
					if(dir.isDirectory()) {
						expandedDirs.add(dir);
					}
				}
			}
			
			return expandedDirs;
		} else {
			return null;
		}
	}
	
	/**
	 * Walk the list of module DependencyDescriptors in the given dependencies
	 * array (previously read from an IvyNode for this module), tracking the number of
	 * levels deep we go along the way (in dependencyDepth) in order to
	 * sort dependencies by depth later on.
	 * Dependencies without an entry in dependencyIndex are not followed.
	 */
	private static void walk(DependencyDescriptor[] dependencies,
			int[] dependencyDepth, Map<String, Integer> dependencyIndex, Map<String, DependencyDescriptor[]> dependencyMap, int depth) {
		// A module whose descriptor lists no dependencies ends the branch here.
		if(dependencies == null) {
			return;
		}
		
		for(DependencyDescriptor dd : dependencies) {
			String moduleName = dd.getDependencyRevisionId().getName();
			if(dependencyIndex.containsKey(moduleName)) {
				int index = dependencyIndex.get(moduleName).intValue();
				// Only the largest depth is kept, but the walk continues below the module either
				// way, so every path to a module is explored.
				if(depth > dependencyDepth[index]) {
					dependencyDepth[index] = depth;
				}
			    
			    walk(dependencyMap.get(moduleName), dependencyDepth, dependencyIndex, dependencyMap, depth + 1);
		    }
		}
	}
	
	/**
	 * Builds <appRoot>/config/ivy.xml without touching the disk.
	 */
	public static File getIvyFile(File appRootDir) {
		return createFile(appRootDir, "config", "ivy.xml");
	}
	
	/**
	 * Collects the text between each '[' and the next ']', removes spaces and turns '|' into ':'.
	 * Example: "x [ org | mod | 1.0 ] y [a|b]" gives "org:mod:1.0" and "a:b". Parsing stops at a
	 * '[' that has no closing ']'.
	 */
	public static List<String> getArtifacts(String message) {
		List<String> artifacts = new ArrayList<String> ();
		String s = message;
		int s_index = s.indexOf('[');
		while (s_index != -1) {
			int e_index = s.indexOf(']');
			if (e_index == -1) {
				break;
			}
			String artifact = s.substring(s_index+1, e_index);
			artifact = artifact.replace(" ", "");
			artifact = artifact.replace('|', ':');
			artifacts.add(artifact);
			s = s.substring(e_index+1);
			s_index = s.indexOf('[');
		}
		return artifacts;
	}
	
	/**
	 * Splits on "\n". The piece after the last newline is kept only when it is longer than one
	 * character, so a trailing newline adds no empty entry: "a\nbb\n" gives [a, bb].
	 */
	public static List<String> getDependencies(String message) {
		String rest = message;
		final List<String> dependencies = new ArrayList<String> ();
		int index = rest.indexOf("\n");
		while (index != -1) {
			String dependency = rest.substring(0, index);
			rest = rest.substring(index+1);
			dependencies.add(dependency);
			index = rest.indexOf("\n");
		}
		if (rest.length() > 1) {
			dependencies.add(rest);
		}
		return dependencies;
	}

	/**
	 * Each declared dependency becomes a childless ProjectArtifacts, and these are wrapped in one
	 * entry for the module described by the same Ivy file. Any failure while reading is logged at
	 * SEVERE and rethrown as CliException.
	 */
	public static ProjectArtifacts getProjectArtifacts(File ivyFile)
			throws CliException {
		String sourceMethod = "getProjectArtifacts";
		List<ProjectArtifacts> result = new ArrayList<ProjectArtifacts>();
		
		ProjectArtifacts ret = null;
		Dependency[] dependencies = null;
		try {
			dependencies = IvyUtils.getDependencies(ivyFile);
		} catch (Exception ex) {
			String msg = Messages.getString("readDocumentError", getPath(ivyFile));
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
			throw new CliException(ex);
		}
		
		for (Dependency dependency : dependencies) {
			ProjectArtifacts temp = new ProjectArtifacts(dependency.name, dependency.org,
					dependency.revision, null);
			result.add(temp);
		}

		Document ivyDoc = null;
		try {
			ivyDoc = IvyUtils.getDocument(ivyFile);
		} catch (Exception ex) {
			String msg = Messages.getString("readDocumentError", getPath(ivyFile));
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
			throw new CliException(ex);
		}
		String name = IvyUtils.getModuleName(ivyDoc);
		String org = IvyUtils.getOrganization(ivyDoc);
		String revision = IvyUtils.getRevision(ivyDoc);
		ret = new ProjectArtifacts(name, org, revision, result);
		return ret;
	}

	/**
	 * True only when artifact is not already in result.artifacts (by equals) and no entry in
	 * result.projects has the same org and name.
	 */
	public static boolean needToAddArtifact(ProjectArtifacts result, ProjectArtifacts artifact) {
		boolean ret = false;
		boolean found = false;
		if (!result.artifacts.contains(artifact)) {
			for (ProjectArtifacts proj : result.projects) {
				if (artifact.getOrgAndName().equals(proj.getOrgAndName())) {
					found = true;
				}
			}
			if (!found) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Builds <repo>/<org>/<name>/zips/<name>-<revision>.zip. Returns null unless org, name and
	 * revision are all set and the org, module and zips directories exist; the zip file itself is
	 * not checked.
	 */
	public static File getArtifactPath(File repo, Dependency dep) {
		File artifactPath = null;
		if (dep.org != null && dep.name != null && dep.revision != null) {
			File orgDir = new File(repo, dep.org);
			if (orgDir.exists()) {
				File moduleDir = new File(orgDir, dep.name);
				if (moduleDir.exists()) {
					File zipsDir = new File(moduleDir, "zips");
					if (zipsDir.exists()) {
						artifactPath = new File(zipsDir, dep.name + '-' + dep.revision + ".zip");
					}
				}
			}
		}
		return artifactPath;
	}
	
	/**
	 * Removes one module revision from the local repository. For name m and revision 1.0 that
	 * covers ivys/ivy-1.0.xml, zips/m-1.0.zip and jars/m-1.0.jar with their .sha1 and .md5 files,
	 * plus the expanded directory m-1.0. With report set, candidates are only logged at INFO.
	 * Returns false if the ivy file was missing, a delete failed, or the expanded directory could
	 * not be removed.
	 */
	public static boolean deleteArtifactFromRepo(Dependency d, Repository repository, boolean report)
		throws CliException {
		String sourceMethod = "deleteArtifactFromRepo";
		File moduleGroupDir = repository.getModuleGroupDir();
		File localRepo = repository.getLocalRepository(moduleGroupDir);
		File expandedDir = repository.getExpandedDirectory(moduleGroupDir);
		File orgDir = new File(localRepo, d.org);
		File moduleDir = new File(orgDir, d.name);
		
		List<File> filesToDelete = new ArrayList<File> ();
		List<File> dirsToDelete = new ArrayList<File> ();
		
		File ivysDir = new File(moduleDir, "ivys");
		File toDelete = new File(ivysDir, "ivy-" + d.revision + ".xml");
		boolean rc = true;
		if (!toDelete.exists()) {
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Repository.moduleDoesNotExist", d.toString()));
			rc = false;
			//
			// If it doesn't exist, we won't add it to the list to be deleted,
			// but we will still try to delete the rest of the files in case
			// some are orphaned.
			//
		} else {
			filesToDelete.add(toDelete);
		}
		// Checksum files are listed whether or not they exist; the delete loop later skips the
		// missing ones.
		toDelete = new File(ivysDir, "ivy-" + d.revision + ".xml.sha1");
		filesToDelete.add(toDelete);
		toDelete = new File(ivysDir, "ivy-" + d.revision + ".xml.md5");
		filesToDelete.add(toDelete);
		
		File zipFile = null;
		File zipsDir = new File(moduleDir, "zips");
		if (zipsDir.exists()) {
			zipFile = new File(zipsDir, d.name + '-' + d.revision + ".zip");
			filesToDelete.add(zipFile);
			toDelete = new File(zipsDir, d.name + '-' + d.revision + ".zip.sha1");
			filesToDelete.add(toDelete);
			toDelete = new File(zipsDir, d.name + '-' + d.revision + ".zip.md5");
			filesToDelete.add(toDelete);
		}
		
		File jarsDir = new File(moduleDir, "jars");
		if (jarsDir.exists()) {
			toDelete = new File(jarsDir, d.name + '-' + d.revision + ".jar");
			filesToDelete.add(toDelete);
			toDelete = new File(jarsDir, d.name + '-' + d.revision + ".jar.sha1");
			filesToDelete.add(toDelete);
			toDelete = new File(jarsDir, d.name + '-' + d.revision + ".jar.md5");
			filesToDelete.add(toDelete);
		}
		
		File expandedDep = new File(expandedDir, d.name + '-' + d.revision);
		if (report) {
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("ToolsUtils.wouldHaveDeleted"));
		}
		// The expanded copy is removed before any repository file, so that if it is in use the
		// module can be re-expanded from its zip and the repository is left untouched.
		if (expandedDep.exists()) {
			if (report) {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, expandedDep.getAbsolutePath());
			} else {
				if (!deleteDir(expandedDep)) {
					// the expanded module is locked; restore it from the artifact
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Delete.moduleLocked", getPath(expandedDep)));
					ToolsContext context = new ToolsContext();
					context.setArtifact(zipFile);
					context.setOrganization(d.getOrg());
					context.setModuleName(d.getName());
					context.setRevision(d.getRevision());
					context.setExpandDir(expandedDir);
					context.setRepository(repository);
					context.setResolvedDir(new File(repository.getAppdir(), "resolved"));
					// forceExpand makes the callable expand the zip again over the partly deleted
					// directory before returning false.
					context.setForceExpand(true);
					ZeroArtifactCallable callable = new ZeroArtifactCallable();
					callable.invoke(context);
					return false;
				}
			}
		}
		
		for (File dir : dirsToDelete) {
			if (report) {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, dir.getAbsolutePath());
			} else {
				if (dir.exists()) {
					rc &= deleteDir(dir);
				}
			}
		}
		
		// In report mode every candidate is logged, whether or not it exists.
		for (File f : filesToDelete) {
			if (report) {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, f.getAbsolutePath());
			} else {
				if (f.exists()) {
					if (!f.delete()) {
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", f.getAbsolutePath()));
						rc = false;
					}
				}
			}
		}
		// File.delete removes only empty directories, so these calls clean up from the innermost
		// directory out to the org directory, and each succeeds only when nothing else remains
		// inside.
		if (!ivysDir.delete()) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Directory {0} was not deleted because it is not empty", new Object[] {getPath(ivysDir)});
		}
		if (!zipsDir.delete()) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Directory {0} was not deleted because it is not empty", new Object[] {getPath(zipsDir)});
		}
		if (!jarsDir.delete()) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Directory {0} was not deleted because it is not empty", new Object[] {getPath(jarsDir)});
		}
		if (!moduleDir.delete()) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Directory {0} was not deleted because it is not empty", new Object[] {getPath(moduleDir)});
		}
		if (!orgDir.delete()) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Directory {0} was not deleted because it is not empty", new Object[] {getPath(orgDir)});
		}
		return rc;
	}
	
	/**
	 * Expanded modules live directly under expandedDir as <name>-<revision>.
	 */
	public static File getDependencyExpandedDir(Dependency dep, File expandedDir) {
		return new File(expandedDir, dep.name + '-' + dep.revision);
	}
	
	/**
	 * Copies the project tree, then optionally packs targetDir/classes into
	 * lib/<name>[-<version>].jar and removes classes. Example: "app" with version "1.0" gives
	 * lib/app-1.0.jar. An empty classes directory is just deleted. If the jar already exists,
	 * classes is left in place.
	 */
	public static void copyProject(String projectName, File projectDir, 
		File targetDir, List<String> excludes, boolean createJarFromClasses, String version) 
			throws IOException, CliException {
		if(projectDir.exists()) {
			copyDirectory(projectDir, targetDir, excludes);
		}
		if(createJarFromClasses) {
			File classesDir = new File(targetDir, "classes");
			if(classesDir.exists() && classesDir.isDirectory()) {
				if(classesDir.listFiles().length > 0) {
					String jarName = projectName;
					if (version != null && version.length() > 0) {
						jarName += '-' + version;
					}
					jarName += ".jar";
					File libDir = createFile(targetDir, "lib");
					mkdirs(libDir);
					File projectJar = new File(libDir, jarName);
					if (!projectJar.exists()) {
						ZipUtils.zipDirectory(projectJar.getCanonicalPath(), classesDir.getCanonicalPath(), classesDir.getCanonicalPath());
						deleteDir(classesDir);
					}
				} else {
					deleteDir(classesDir);
				}
			}
		}
	}

	/**
	 * Joins lines with the system line separator and adds none after the last line, so line
	 * endings are normalised and a trailing newline is dropped.
	 */
	public static String getText(File file)
		throws IOException, FileNotFoundException {
		StringBuilder contents = new StringBuilder();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			String line = null;
			boolean isFirstLine = true;
			while ((line = input.readLine()) != null) {
				if(!isFirstLine) {
				    contents.append(System.getProperty("line.separator"));
				}
				contents.append(line);
				isFirstLine = false;
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return contents.toString();
	}
	
	/**
	 * Returns the lines without their terminators, read in the platform default charset.
	 */
	public static List<String> getLines(File file)
		throws IOException, FileNotFoundException {
		List<String> contents = new ArrayList<String>();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = input.readLine()) != null) {
				contents.add(line);
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return contents;
	}
	
	/**
	 * Splits each line at its first colon. The value keeps its leading space, so "Main-Class: x"
	 * gives " x". Lines without a colon, such as wrapped continuation lines, are ignored, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String,String> parseManifest(File manifest)
		throws FileNotFoundException, IOException {
		Map<String, String> result = new HashMap<String, String>();
		BufferedReader input = null;
		String line = null;
		try {
			input = new BufferedReader(new FileReader(manifest));
			while ((line = input.readLine()) != null) {
				int index = line.indexOf(":");
				if(index != -1) {
					String key = line.substring(0, index);
					if(line.length()+1 > index) {
						String value = line.substring(index + 1);
						result.put(key, value);
					}
				}	
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Splits on a literal separator, not a regular expression. "a,,b" gives [a, "", b]. A trailing
	 * separator adds no empty last element, so "a," gives [a]. An empty input gives [""].
	 */
	public static List<String> split(String str, String split) {
		List<String> result = new ArrayList<String> ();
		String rest = str;
		while (rest != null) {
			int index = rest.indexOf(split);
			if(index == -1) {
				result.add(rest);
				rest = null;
			} else {
				result.add(rest.substring(0,index));
				if(rest.length() > index + split.length()) {
				    rest = rest.substring(index + split.length());
				} else {
					rest = null;
				}
			}
		}
		return result;
	}
	
	/**
	 * Never throws: null gives "", and the canonical path is preferred, with the absolute path
	 * kept if canonicalisation fails.
	 */
	public static String getPath(File f) {
		String path = "";
		if (f != null) {
			path = f.getAbsolutePath();
			try {
				path = f.getCanonicalPath();
			} catch (IOException ex) {
				// keep the absolute path
			}
		}
		return path;
	}
	
	/**
	 * Creates a fresh directory under /config/tmpDir, or java.io.tmpdir when that is unset. The
	 * name is "Z" plus the current milliseconds. On a clash a suffix is appended to the name built
	 * so far, so Z123 becomes Z123_0, then Z123_0_1. At most 50 attempts are made.
	 */
	public static File getTempDir() throws CliException {
		String sourceMethod = "getTempDir";
		String tmpDir = (String) GlobalContext.zget("/config/tmpDir");
		if (tmpDir == null) {
			tmpDir = System.getProperty("java.io.tmpdir");
		}
		String uniqueName = "Z" + Long.toString(System.currentTimeMillis());
		File tmp = new File(tmpDir);
		File zeroTmpDir = null;
		
		int i = 0;
		while (i < 50) {
			zeroTmpDir = new File(tmp, uniqueName);
			if (zeroTmpDir.exists()) {
				uniqueName += '_' + Integer.toString(i++);
				continue;
			} else {
				if (zeroTmpDir.mkdirs()) {
					break;
				}
				i++;
			}
		}
		if (zeroTmpDir == null) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,  Messages.getString("Zero.couldNotCreateDirectory", getPath(zeroTmpDir)));
			throw new CliException();
		}
		return zeroTmpDir;
	}
	
	/**
	 * Example: "\a\b\" becomes "a/b", then [a, b]. Only one leading and one trailing slash are
	 * removed.
	 */
	public static List<String> getPathSegments(String name) {
		String path = name;
		// normalise path to forward slashes
		path = path.replace('\\', '/');
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return split(path, "/");
	}
	
	/**
	 * Null and already existing directories are accepted silently. A failed creation is logged as
	 * a warning and throws CliException.
	 */
	public static void mkdirs(File dir) throws CliException {
		String sourceMethod = "mkdirs";
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.couldNotCreateDirectory", getPath(dir)));
			throw new CliException();
		}
	}
	
	/**
	 * Skips nodes that are completely evicted, have a resolve problem, have no descriptor, or are
	 * the root module itself. A null node is not skipped.
	 */
	public static boolean isSkipNode(IvyNode node, Dependency rootDependency) {
		boolean skip = false;
		if(node != null) {
			ModuleDescriptor current = node.getDescriptor();
			if(node.isCompletelyEvicted()) {
				skip = true;
			} else if(node.hasProblem()) {
				skip = true;
			} else if(current == null) {
				skip = true;
			} else {
				ModuleRevisionId mrid = current.getModuleRevisionId();
				if(mrid != null) {
					Dependency dep = new Dependency(mrid.toString());
					if(rootDependency.equals(dep)) {
						skip = true;
					}
				}
			}
		}
		return skip;
	}
	
	/**
	 * Compares nodes by the Dependency built from each descriptor's revision id. Returns false
	 * when either node, descriptor or id is missing.
	 */
	public static boolean isSameIvyNode(IvyNode node, IvyNode node2) {
		boolean result = false;
		
		if(node != null && node2 != null) {
			Dependency dep1 = null;
			Dependency dep2 = null;
			ModuleDescriptor md1 = node.getDescriptor();
			if(md1 != null) {
				ModuleRevisionId mrid1 = md1.getModuleRevisionId();
				if(mrid1 != null) {
					dep1 = new Dependency(mrid1.toString());
				}
			}
			
			ModuleDescriptor md2 = node2.getDescriptor();
			if(md2 != null) {
				ModuleRevisionId mrid2 = md2.getModuleRevisionId();
				if(mrid2 != null) {
					dep2 = new Dependency(mrid2.toString());
				}
			}
			
			if(dep1 != null && dep2 != null) {
				result = dep1.equals(dep2);
			}
		}
		
		return result;
	}
}
