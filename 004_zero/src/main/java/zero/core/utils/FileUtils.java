package zero.core.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils
{
	/**
	 * Retrieves the extension of a file such as ".html" from the string value of an URI.
	 *
	 * @param requestUri  The URI
	 * @return the extension which includes the "." or null if there is no file extension.
	 */
	public static String getFileExtension(String requestUri)
	{
		if (requestUri == null)
		{
			return null;
		}

		int lastDot = requestUri.lastIndexOf('.');
		String extension = null;
		// For "index.html" this gives ".html". No dot, or a single leading dot at index 0, gives
		// null.
		if (lastDot > 0)
		{
			extension = requestUri.substring(lastDot);
		}

		return extension;
	}

    /**
     * Returns whether a file is actually located under the given directory.  This differs from File.exists() which
     * merely checks to see if the file exists relative to the directory, however the file could be outside
     * of the root directory.
     */
    public static boolean isFileUnderDirectory(File dir, File file) throws IOException
    {
        // Both paths are canonicalized first, so ".." segments and links are resolved before
        // comparing. This can throw IOException.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if (filePath.equals(dirPath))
        {
            return true;
        }
        // compare whole path segments so that a sibling such as "/root2" is not taken for "/root"
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
