package zero.cli.tasks.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils.FileInfo;

/**
 * Expands archives into a target directory, keeping every entry inside it, and builds archives
 * from directory trees.
 */
public class ZipUtils {
	private static final String CLASS_NAME = ZipUtils.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	private static final int BUFFER_SIZE = 4096;
	
	public static OutputStream getTargetOutputStream(File targetDir, ZipEntry entry) throws IOException, CliException {
		String outputPath = getOutputPathFromZipEntry(targetDir, entry);
		File outputFile = new File(outputPath);
		File parentDir = outputFile.getParentFile();
		ToolsUtils.mkdirs(parentDir);
		
		// now write the content to the file
		return new FileOutputStream(outputPath);
	}

	/**
	 * @param targetDir
	 * @param entry
	 * @throws IOException
	 */
	public static String getOutputPathFromZipEntry(File targetDir,
			ZipEntry entry) throws IOException {
		String outputPath = entry.getName();
		// replaceAll reads backslashes in the replacement as escapes, so "\\\\" writes a single
		// backslash. For example, "a/b/c" becomes "a\b\c" on Windows.
		String replaceWith = (File.separator.equals("\\") ? "\\\\" : File.separator);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		outputPath = outputPath.replaceAll("/", replaceWith); //$NON-NLS-1$
		String baseDir = targetDir.getCanonicalPath();
		return ensureInsideDir(baseDir, baseDir + File.separator + outputPath, entry.getName());
	}

	/**
	 * Throws if the canonical form of outputPath is neither baseDir nor below it. For example,
	 * "../x" under "/t" resolves to "/x" and is rejected. The non-canonical path is returned.
	 */
	private static String ensureInsideDir(String baseDir, String outputPath, String entryName) throws IOException {
		String canonical = new File(outputPath).getCanonicalPath();
		// The trailing separator stops a sibling such as "/target2" from passing as inside
		// "/target".
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		if (!canonical.equals(baseDir) && !canonical.startsWith(prefix)) {
			throw new IOException("Archive entry resolves outside of the target directory: " + entryName); //$NON-NLS-1$
		}
		return outputPath;
	}

	public static OutputStream getTargetOutputStreamRemoveDir(File targetDir, ZipEntry entry) throws IOException, CliException {
		String outputPath = getOutputPathFromZipEntryRemoveDir(targetDir, entry);
		File outputFile = new File(outputPath);
		File parentDir = outputFile.getParentFile();
		ToolsUtils.mkdirs(parentDir);
		
		// now write the content to the file
		return new FileOutputStream(outputPath);
	}

	/**
	 * @param targetDir
	 * @param entry
	 * @throws IOException
	 */
	public static String getOutputPathFromZipEntryRemoveDir(File targetDir,
			ZipEntry entry) throws IOException {
		String outputPath = entry.getName();
		outputPath = removeDirectoryFromEntryFilename(outputPath);
		String replaceWith = (File.separator.equals("\\") ? "\\\\" : File.separator);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		outputPath = outputPath.replaceAll("/", replaceWith); //$NON-NLS-1$
		String baseDir = targetDir.getCanonicalPath();
		// The same containment check runs on the name after its top directory is stripped.
		return ensureInsideDir(baseDir, baseDir + File.separator + outputPath, entry.getName());
	}
	
	protected static String removeDirectoryFromEntryFilename(String entryName) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("removing top directory: from EntryName: " + entryName);
		}
		// strip everything up to and including the first '/'
		String fileName = entryName;
		// The cut happens only when '/' is past position 0. "top/config/ivy.xml" becomes
		// "config/ivy.xml" and "top/" becomes "", which maps to the target directory itself. Names
		// without a '/' or starting with one are returned unchanged.
		int loc = fileName.indexOf('/');
		if (loc > 0) {
			fileName = fileName.substring(loc + 1);
		}
		return fileName;
	}

	/**
	 * @param zipFile
	 * @return true if the archive has no config/ivy.xml at its root, so the top level directory is to be removed
	 */
	public static boolean checkRemoveTopLevelDir(ZipFile zipFile) {
		boolean removeTopDir = false;
		// test to see if zip files has a top level directory or not
		// we expect zip files to have a structure that look like this:
		// Ex:
		// directoryName
		// -config
		//  -ivy.xml
		// if config/ivy.xml is not found at the root, assume a top level directory is present
		
		ZipEntry testentry = zipFile.getEntry("config/ivy.xml");
		// Only this exact root name is checked. An archive with no config/ivy.xml at any level is
		// also treated as having a top directory.
		if (testentry == null) {
			removeTopDir = true;
		}
		return removeTopDir;
	}

	/**
	 * Lists the names of all entries in the given archive.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static List<String> listZip(File file) throws IOException {
		List<String> result = new ArrayList<>();
		ZipFile zipFile = null;
		try {
	        zipFile = new ZipFile(file);
	        
	        for (Enumeration<?> en = zipFile.getEntries(); en.hasMoreElements(); ) {
	        	ZipEntry entry = (ZipEntry) en.nextElement();
	            result.add(entry.getName());
	        }
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
		return result;
	}

	/**
	 * @param file
	 * @param targetDir
	 * @param copyEmptyDirs
	 * @param removeTopDirIfExists
	 * @throws CliException 
	 */
	public static void expandZip(File file, File targetDir, boolean copyEmptyDirs, boolean removeTopDirIfExists) throws IOException, CliException {
		expandZip(file, targetDir, copyEmptyDirs, removeTopDirIfExists, false);
	}

	/**
	 * @param file input archive to open and expand
	 * @param targetDir root directory to unzip into
	 * @param copyEmptyDirs are empty directories copied?
	 * @param removeTopDirIfExists is the top directory in a member name in the archive removed
	 * @param continueIfLocked skip entries whose output file cannot be opened
	 * @throws IOException
	 * @throws CliException
	 */
	public static void expandZip(File file, File targetDir, boolean copyEmptyDirs, boolean removeTopDirIfExists, boolean continueIfLocked) throws IOException, CliException {
		ZipFile zipFile = null;
		try {
	        zipFile = new ZipFile(file);
	        
	        Enumeration<?> en = zipFile.getEntries();
	        if (!targetDir.exists()) {
	        	ToolsUtils.mkdirs(targetDir);
	        }
	        
	        boolean removeTopDir = false;
	        // Decided once for the whole archive and applied to every entry.
	        if (removeTopDirIfExists) {
		        removeTopDir = checkRemoveTopLevelDir(zipFile);
	        }

	        while (en.hasMoreElements()) {
	            ZipEntry entry = (ZipEntry) en.nextElement();
	            if (entry.isDirectory()) {
	            	// Directory entries only matter for empty directories, because file entries
	            	// create their own parent directories.
	            	if (copyEmptyDirs)  {
		            	if (removeTopDir) {
		        			ToolsUtils.mkdirs(new File(getOutputPathFromZipEntryRemoveDir(targetDir, entry)));
		            	} else {
	            			ToolsUtils.mkdirs(new File(getOutputPathFromZipEntry(targetDir, entry)));
		            	}
	            	}
	            } else {
	            	// create output stream
		            OutputStream os = null;
		            try {
			            if (removeTopDir) {
		            			os = getTargetOutputStreamRemoveDir(targetDir, entry);
			            } else {
	            				os = getTargetOutputStream(targetDir, entry);
			            }
		            } catch (IOException ex) {
		            	// With continueIfLocked, an entry whose output cannot be opened is
		            	// skipped, including one rejected as outside the target directory.
		            	// Otherwise the first failure aborts and entries already written stay on
		            	// disk. A CliException from creating directories is never skipped.
		            	if (!continueIfLocked) {
		            		// re-throw exception
		            		throw ex;
		            	} else {
		            		// clear exception
		            		os = null;
		            	}
		            }
		            
		            if (os == null) {
		            	// no output stream, ignore and move to next
		            	continue;
		            }
		            // create input stream
		            InputStream is = zipFile.getInputStream(entry);
		            
		            // copy streams
		            ToolsUtils.copyStream(is, os);
	            }
	        }
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	/**
	 * Extract a single file from an archive.
	 * 
	 * @param file archive file
	 * @param targetDir root directory to write file which is expected to be a top level entry
	 * @param ivyFileName name of the xml descriptor file.
	 * @param removeTopDirIfExists true if the top level directory should be removed.
	 * @throws CliException if the specified ivyFileName could not be found in the given archive file.
	 * @throws IOException
	 */
	public static void extractFileFromZip(File file, File targetDir, String ivyFileName, boolean removeTopDirIfExists) throws CliException, IOException {
		ZipFile zipFile = null;
		try {
	        zipFile = new ZipFile(file);
	        
	        ToolsUtils.mkdirs(targetDir);
	        
	        // get the ivy file entry
	        ZipEntry entry = zipFile.getEntry(ivyFileName);
	        
        	if (entry == null) {
        		// problem, could not find ivy.xml file
        		throw new CliException(Messages.getString("ToolsUtils.couldNotFindInFile", ivyFileName, file.getPath()));       		
        	}
        	
	        boolean removeTopDir = false;
	        if (removeTopDirIfExists) {
		        removeTopDir = checkRemoveTopLevelDir(zipFile);
	        }

            OutputStream outStream = null;
            if (removeTopDir) {
          			outStream = getTargetOutputStreamRemoveDir(targetDir, entry);
            } else {
  					outStream = getTargetOutputStream(targetDir, entry);
            }
            
      		if (outStream == null) {
          		// problem, could not open output file
          		throw new CliException(Messages.getString("ToolsUtils.couldNotCreateStream"));       		
      		}
            
            InputStream inStream = zipFile.getInputStream(entry);
            
        	ToolsUtils.copyStream(inStream, outStream);	        
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}
	

	/**
	 * @param outputFileName
	 * @param zippedDir
	 * @param dirToRemove
	 * @throws IOException
	 */
	public static void zipDirectory(String outputFileName, String zippedDir, String dirToRemove) throws IOException {
		// Empty properties mean no Unix modes are set on any entry.
		zipDirectory(outputFileName, zippedDir, dirToRemove, false, false, new Properties(), ""); //$NON-NLS-1$
	}

	/**
	 * @param outputFile
	 * @param zippedDir
	 * @param dirToRemove
	 * @param includeEmpties
	 * @param includeHidden
	 * @param permissions
	 * @param appName
	 * @throws IOException
	 */
	public static void zipDirectory(File outputFile, File zippedDir,
			File dirToRemove, boolean includeEmpties, boolean includeHidden,
			Properties permissions, String appName) throws IOException {
		// Canonical paths make the prefix stripping of dirToRemove compare paths in the same form.
		zipDirectory(outputFile.getCanonicalPath(), zippedDir.getCanonicalPath(), dirToRemove.getCanonicalPath(), includeEmpties, 
				includeHidden, permissions, appName);
	}

	/**
	 * @param outputFileName
	 * @param zippedDir
	 * @param dirToRemove
	 * @param includeEmpties
	 * @throws IOException
	 */
	public static void zipDirectory(String outputFileName, String zippedDir, String dirToRemove, 
			boolean includeEmpties, boolean includeHidden, Properties permissions, String permissionsRootPath) throws IOException {
		if (log.isLoggable(Level.FINER)) {
			log.finer("outputFileName: " + outputFileName);
		}
		
		ArrayList<FileInfo> fi = ToolsUtils.getAllFilesInTree(new File(zippedDir), includeEmpties, includeHidden);
		createZipFromFiles(fi, outputFileName, dirToRemove, permissions, permissionsRootPath);   // create the archive
	}

	public static void createZipFromFiles(ArrayList<ToolsUtils.FileInfo> files, String jarFileName, String dirToRemove, Properties permissions, String permissionsRoot) throws IOException 	{
		ZipOutputStream os = null;
		try {
			if (log.isLoggable(Level.FINER)) {
				log.finer("creating jar file: " + jarFileName);
			}
			// An empty list writes no archive, and any existing file at jarFileName is left as it
			// is.
			if (files.size() > 0) {
				// The manifest goes first so readers that expect it at the start of the stream,
				// such as JarInputStream, find it.
				List<FileInfo> ordered = orderFiles(files);
				FileOutputStream fos = new FileOutputStream(jarFileName);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				os = new ZipOutputStream(bos);
				for (FileInfo f : ordered) {
					if (f.isDirectory)	{
						addDirToZipStream(f, os, dirToRemove, permissions);
					} else 	{
						addFileToZipStream(f, os, dirToRemove, permissions, permissionsRoot);
					}
				}
				os.flush();
			}
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * @param f
	 * @param permissions 
	 * @param os
	 * @throws IOException
	 */
	private static void addFileToZipStream(FileInfo f, ZipOutputStream os, String dirToRemove, Properties permissions, String permissionsRoot) throws IOException	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("adding file to jar: " + f.realFileName);
		}

		// adjust name by removing specified directory from start
		String entryPath = f.realFileName;
		// The prefix match ignores case. The prefix and one separator are then cut, e.g.
		// "/w/app/a.txt" with dirToRemove "/w" gives "app/a.txt".
		if (dirToRemove != null && entryPath.toUpperCase().startsWith(dirToRemove.toUpperCase())) {
			entryPath  = entryPath.substring(dirToRemove.length() + File.separator.length());
		}

		// correct separators for jar file
		entryPath = entryPath.replaceAll("\\\\", "/");
		ZipEntry entry = new ZipEntry(entryPath);

		// when we add files do we need to add permissions also
		// if so we change the zip entry and set the unix mode as requested in the permissions file
		// permissions are looked up using the name of the file with the entry removed
		if (permissions != null && !permissions.isEmpty()) {
			// Only the length of permissionsRoot is used, not its content. The entry path must
			// start with the root plus one separator, e.g. root "app" and entry "app/bin/run" look
			// up "bin/run".
			String fileName = entryPath.substring(permissionsRoot.length() + File.separator.length());
			String perm = permissions.getProperty(fileName);
			if (perm != null) {
				// A mode of 0 leaves the entry without Unix permissions.
				int mode = getMode(perm);
				entry.setUnixMode(mode); //Unix mode for the entry, if 0 no permissions will be applied
			}
		}

		os.putNextEntry(entry);

		FileInputStream is = null;
		try	{
			is = new FileInputStream(f.realFileName);

			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) > -1) {
				os.write(buffer, 0, bytesRead);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * @param perm
	 * @return
	 */
	private static int getMode(String perm) {
		// "+x" maps to octal 100755, a regular file with rwxr-xr-x. Any other value is read as
		// octal, e.g. "644". Text that is not octal gives 0.
		int result = 0;
		// check for special case +x
		if (perm.equals("+x")) {
			result = Integer.parseInt("100755", 8);
		} else {
			try {
				result = Integer.parseInt(perm, 8);
			} catch (NumberFormatException ex) {
				// invalid permissions, no mode is applied
			}
		}
		return result;
	}

	private static void addDirToZipStream(FileInfo dir, ZipOutputStream os, String dirToRemove, Properties permissions) throws IOException	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("adding file to jar: " + dir.realFileName);
		}

		// adjust name by removing specified directory from start
		String entryPath = dir.realFileName;
		if (dirToRemove != null && entryPath.toUpperCase().startsWith(dirToRemove.toUpperCase())) {
			entryPath  = entryPath.substring(dirToRemove.length() + File.separator.length());
		}

		// correct separators for jar file
		entryPath = entryPath.replaceAll("\\\\", "/");
		// The trailing '/' is what marks the entry as a directory in the archive.
		if (!entryPath.endsWith("/")) {
			entryPath += "/";
		}
		ZipEntry entry = new ZipEntry(entryPath);
		os.putNextEntry(entry);
	}

	/**
	 * Other files keep their relative order. The match uses jarPath, not realFileName, and if
	 * several files match, the last one ends up first.
	 */
	private static List<FileInfo> orderFiles(List<FileInfo> files) {
		List<FileInfo> order = new ArrayList<>();                // will be the reordered list
		for (FileInfo f : files) {
			String path = f.jarPath.replace("\\", "/");    //path in jar may have backslashes on windows
			if (path.equals("META-INF/MANIFEST.MF")) {
				order.add(0, f);                // place MF file first in zip
			} else {
				order.add(f);
			}
		}
		return order;
	}
}
