package zero.core.fileserver;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	public static String getFileExtension(String requestUri) {
		if (requestUri == null) return null;
		int lastDot = requestUri.lastIndexOf('.');
		String extension = null;
		// A dot at position 0 yields no extension, so ".profile" has none; the result keeps its
		// leading dot.
		if (lastDot > 0) {
			extension = requestUri.substring(lastDot);
		}
		return extension;
	}
	
	/**
	 * Return true if the file is under dir, comparing canonical paths
	 * 
	 * @param dir
	 * @param file
	 * @return true if the file is under dir
	 * @throws IOException
	 */
	public static boolean isFileUnderDirectory(final File dir, final File file) throws IOException {
		
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		
		// The root directory itself counts as contained.
		if (filePath.equals(dirPath)) {
			return true;
		}
		// compare with a trailing separator so sibling directories sharing a name prefix are excluded
		String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(dirPrefix);
		
	}
}
