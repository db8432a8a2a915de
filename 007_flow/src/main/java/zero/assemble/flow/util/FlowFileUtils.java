package zero.assemble.flow.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.fileserver.FileUtils;
import zero.core.utils.VDirectory;

/**
 * This class is a collection of utility functions that can be used by the Flow plugin when accessing flow files.
 *
 * 
 */
public class FlowFileUtils {

	private static final String CLASS_NAME = FlowFileUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.assemble.flow.util.messages");
	private static final String FLOW_DOT_EXT_NAME = ".flow";
	private static final String DEFAULT_NAME_OF_FLOW_FILE = "index.flow";

	/**
	 * Lists the flow files found under the <code>public</code> directory of every dependency,
	 * skipping dependencies whose name ends with <code>dojo</code>.
	 *
	 * @return a map of virtualized paths to flow files.
	 */
	public static Map<String, File> listAllFlows() {
		// The extension is kept with its leading dot, so a file matches only when
		// FileUtils.getFileExtension returns ".flow" in the same form.
		List<String> extensions = new ArrayList<String>(1);
		extensions.add(FLOW_DOT_EXT_NAME);

		Map<String, File> results = new LinkedHashMap<String, File>();

		// Dependencies are walked in configured order. With the LinkedHashMap and the containsKey
		// check in listAllFiles, the first dependency holding a given path wins.
		List<String> listOfDependencies = (List<String>)GlobalContext.zget("/config/dependencies");
		for (String dependency : listOfDependencies) {
			if (!dependency.endsWith("dojo")) {
				String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/" + dependency);
				// The walk starts at "public", so keys look like
				// "public/assemble/mobile/index.flow".
				listAllFiles(results, "public", extensions, dependencyRoot);
			}
		}

		return results;
	}

	/**
	 * Gets a handler to a flow file, given its path.
	 * The <code>flowPath</code> parameter represents the path to a flow <code>*.flow</code> file holding actual Flow definitions.
	 * The path is relative to the virtualized <code>public</code> directory.
	 * On top of that, this paramater can specify two different kinds of paths:
	 *
	 * <ul>
	 *
	 * <li>The path of an explicitly defined flow file <code>*.flow</code>, like for instance
	 * <code>/assemble/mobile/index.flow</code>. The file <code>index.flow</code> in the directory <code>assemble/mobile</code>
	 * should exist in that case.</li>
	 *
	 * <li>Or the path of a directory which might or might not hold a flow file with the default name <code>index.flow</code>.
	 * Examples: <code>/</code>, or <code>/assemble/mobile/</code>.
	 * The file <code>index.flow</code> should exist in the directory pointed out by the path for this function to return a handler
	 * to the flow file.</li>
	 *
	 * </ul>
	 *
	 * @param flowPath the path of the flow file for which to return a handler.
	 *
	 * @return a {@link File} handler to the flow file found at the path specified by <code>flowPath</code>.
	 * <code>null</code> is returned if nothing is found at the specified path.
	 */
	public static File getFlowFile(String flowPath) {
		// build from flowPath a simplified, standardized flowURI
		String flowURI = buildFlowURI(flowPath);

		// extract the flow file name, which can be explicitly defined or not in the flow path
		String flowFileName = extractFlowFileName(flowPath);

		// attempt to obtain a handler to the flow file
		return VDirectory.getVFile("public" + flowURI + flowFileName);
	}

	/**
	 * Writes the content of a flow file, specified by <code>flowPath</code>, to a stream.
	 *
	 * @param flowPath the path of the flow file to be written to the stream represented by <code>writer</code>.
	 * @param writer the stream to write to.
	 *
	 * @throws FileNotFoundException if no flow file is found at the specified path.
	 * @throws IOException if an error occurs while writing to the stream.
	 */
	public static void writeTo(String flowPath, Writer writer) throws FileNotFoundException, IOException {
		File flowFile = getFlowFile(flowPath);
		if (flowFile == null) {
			throw new FileNotFoundException();
		}

		FileReader reader = new FileReader(flowFile);
		BufferedReader buf = new BufferedReader(reader);

		String tempLine = null;

		try {
			while ( (tempLine = buf.readLine()) != null ) {
				writer.write(tempLine);
		         // Each line is written with CR LF, whatever line endings the file had, and a last
		         // line without a newline gains one.
		         writer.write(new char[] {(char)13, (char)10});
			}
			buf.close();
	      reader.close();
		}
		catch (IOException ioe) {
			// A failure while copying reaches the caller as an unchecked RuntimeException, not as
			// the declared IOException.
			throw new RuntimeException(ioe);
		}
		finally {
			// The caller's writer is always closed, even on failure, so it cannot be used again
			// after this call.
			writer.close();
		}
	}

	/**
	 * This method posts a new flow file on disk from a flow file text that is expected to come from an HTTP POST.
	 * The file is saved to the specified flow path.
	 *
	 * @param flowPath the position for the flow file to be created on disk.
	 * @param contentInputStreamReader a reader from which to obtain text corresponding to the flow file to be saved.
	 *
	 * @throws IOException if the whole content of the flow file inbound data cannot
	 * be read from the specified reader due to I/O errors.
	 */
	public static void postNewFlow(String flowPath, Reader contentInputStreamReader) throws IOException {
		// the flow file must resolve to a location below the public directory
		checkInsidePublicDirectory(flowPath);

		// build from flowPath a simplified, standardized flowURI
		File directoryOfFlowURI = createDirectoryIfNecessary(flowPath);

		// extract the flow file name, which can be explicitly defined or not in the flow path
		String flowFileName = extractFlowFileName(flowPath);

		// read inbound data and write it to the new flow file
		char[] buffer = new char[8192];
		FileWriter fw = null;

		try {
			// FileWriter truncates an existing file, so posting to a path that already holds a
			// flow replaces its content.
			fw = new FileWriter(new File(directoryOfFlowURI, flowFileName));

			int len = 0;
			while ((len = contentInputStreamReader.read(buffer, 0, buffer.length)) != -1) {
				fw.write(buffer, 0, len);
			}
		} finally {
			if (fw != null)
				fw.close();
			// The caller's reader is consumed and closed here, so it cannot be read again.
			contentInputStreamReader.close();
		}
	}

	/**
	 * Deletes a flow file from disk. The flow file is specified by <code>flowPath</code>
	 *
	 * @param flowPath specifies the flow file to be deleted.
	 * @return the result of the deletion.
	 * @throws FileNotFoundException if no flow file is found at the specified path.
	 */
	public static boolean deleteFlowFile(String flowPath) throws FileNotFoundException {
		// check if there is a file on the disk for this path
		File flowFile = getFlowFile(flowPath);

		if (flowFile == null) {
			throw new FileNotFoundException();
		}
		else {
			// attempt to delete the flow file
			boolean deleted = flowFile.delete();

			// The path is logged whether or not the delete succeeded. Only the returned flag tells
			// which happened.
			logger.log(Level.FINE, "DELETED_FILE", flowFile.getAbsolutePath());

			return deleted;
		}
	}

	/**
	 * Keeps only the directory part and always ends it with "/". For example,
	 * "/assemble/mobile/index.flow" gives "/assemble/mobile/", "/x.flow" or "x.flow" gives "/",
	 * and "/assemble/mobile" gives "/assemble/mobile/". Callers prepend "public" directly, so
	 * flowPath is expected to begin with "/".
	 */
	private static String buildFlowURI(String flowPath) {
		String flowURI = null;

		if (flowPath.endsWith(FLOW_DOT_EXT_NAME)) {
			int lastSlash = flowPath.lastIndexOf("/");
			flowURI = (lastSlash > 0) ?	flowPath.substring(0, lastSlash + 1) : "/";
		} else {
			flowURI = flowPath;
		}

		if (!flowURI.endsWith("/"))
			flowURI += "/";

		return flowURI;
	}

	/**
	 * "/a/b.flow" gives "b.flow", and "b.flow" with no slash gives the whole string. The suffix
	 * test is case-sensitive, so "/a/B.FLOW" is treated as a directory and gets "index.flow".
	 */
	private static String extractFlowFileName(String flowPath) {
		String flowFileName = null;

		// handle explicit file name first
		if (flowPath.endsWith(FLOW_DOT_EXT_NAME)) {
			int lastSlashIndex = flowPath.lastIndexOf("/");
			flowFileName = flowPath.substring(lastSlashIndex + 1);
		} else {
			flowFileName = DEFAULT_NAME_OF_FLOW_FILE;
		}

		return flowFileName;
	}

	private static void checkInsidePublicDirectory(String flowPath) throws IOException {
		// This must resolve the same dependency root as createDirectoryIfNecessary, or the check
		// would guard a different tree than the one written to.
		String dependencyRoot = (String) GlobalContext.zget("/config/dependencies#*/0");
		// Canonical paths resolve ".." and links. "/a/../../x.flow" becomes "<root>/x.flow", whose
		// ancestors never include "<root>/public", so it is rejected.
		File publicDir = new File(dependencyRoot, "public").getCanonicalFile();
		File target = new File(new File(dependencyRoot, "public" + buildFlowURI(flowPath)),
				extractFlowFileName(flowPath)).getCanonicalFile();

		// The walk starts at the parent, so a target that is the public directory itself is not
		// accepted.
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(publicDir))
				return;
		}
		throw new IOException("Flow path is outside the public directory: " + flowPath);
	}

	private static File createDirectoryIfNecessary(String flowPath) {
		// build from flowPath a simplified, standardized flowURI
		String flowURI = buildFlowURI(flowPath);

		// find flows installation directory on disk
		String dependencyRoot = (String) GlobalContext.zget("/config/dependencies#*/0");
		File flowDir = new File(dependencyRoot, "public" + flowURI);

		// create necessary directories if they do not already exist
		if (!flowDir.exists()) {
			flowDir.mkdirs();
			logger.log(Level.FINE, "CREATE_DIRECTORY", flowDir.getAbsolutePath());
		}
		return flowDir;
	}

    private static void listAllFiles(Map<String, File> files,
                                     String virtualizedFilePath,
                                     List<String> extensions,
                                     String dependencyRoot) {
    	// For a dependency root ending in "/zero.assemble.tooling", only its "public/tooling"
    	// subtree is skipped.
    	boolean flag = dependencyRoot.endsWith("/zero.assemble.tooling");
        File root = new File(dependencyRoot, virtualizedFilePath);

        if (root.exists()) {
            File[] children = root.listFiles();

            for (File child : children) {
                String fileName = child.getName();
                // Virtual paths always use "/" as the separator, whatever the platform's separator
                // is.
                String vp = virtualizedFilePath + "/" + fileName;

                if (child.isDirectory()) {
                    // ".svn" directories are never descended into, in any dependency.
                    if (!fileName.equals(".svn") && !(flag && vp.equals("public/tooling")))
                        listAllFiles(files, vp, extensions, dependencyRoot);
                } else {
                    // only add file of the given type
                    String extension = FileUtils.getFileExtension(fileName);

                    // add file to list
                    if (extensions.contains(extension) && !files.containsKey(vp))
                        files.put(vp, child);
                }
            }
        }
    }
}
