/*
 * Looks up a relative path under each dependency root named in the context's
 * "/config/dependencies" list, where each name's root directory is stored at
 * "/config/dependencies/<name>". listFiles merges the children of that path from every root that
 * has it as a directory, keeping the first of any equal entries. getVFile returns the first match
 * in list order, trying either the exact path or the path plus each given extension in turn, and
 * accepts a hit only if its canonical path still ends with the requested path.
 */
package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

/**
 * Allow Virtual Directories
 *
 */
public class VDirectory 
{
    public static List<File> listFiles(String virtualizedFilePath)
    {
        // This filter accepts every entry, so every child of each matching directory is listed.
        return listFiles(virtualizedFilePath, new FileFilter()
        {
            public boolean accept(File pathname)
            {
                return true;
            }
        });
    }


	@SuppressWarnings("unchecked")
	public static List<File> listFiles(String virtualizedFilePath, FileFilter filter)
	{
		List<File> results = new ArrayList<File>();
		final List<String> listOfDependencies = (List<String>)GlobalContext.zget("/config/dependencies");
		for (String dependency : listOfDependencies)
		{
			String dependencyRoot = (String)GlobalContext.zget("/config/dependencies/" + dependency);
			// The path is taken relative to each root, so one logical directory can draw entries
			// from several roots.
			File root = new File(dependencyRoot, virtualizedFilePath);
			if (root.exists())
			{
				File[] children = root.listFiles(filter);
                for (File child : children)
                {
                    // Duplicates are judged by File.equals, which compares pathnames, so only an
                    // identical path is skipped.
                    if (!results.contains(child))
                    {
                        results.add(child);
                    }
                }
			}
		}
		return results;
	}
	
	public static File getVFile(String virtualizedFilePath)
	{
		return getVFile(virtualizedFilePath, null);
	}
	
	public static File getVFile(String virtualizedFilePath, List<String> extensions)
	{
		// Uses the global context's dependency settings.
		return getVFile(virtualizedFilePath, extensions, GlobalContext.getContext());
	}

	@SuppressWarnings("unchecked")
	public static File getVFile(String virtualizedFilePath, List<String> extensions, Context context)
	{
        List<String> listOfDependencies = (List<String>)context.zget("/config/dependencies");
		// The list order sets precedence: the first root holding a match wins and later roots are
		// not checked.
		for (String dependency : listOfDependencies)
		{
			String dependencyRoot = (String)context.zget("/config/dependencies/" + dependency);
			File f = getFileInDirectory(dependencyRoot, virtualizedFilePath, extensions);
			if (f != null)
			{
				return f;
			}
		}
		return null;
	}

	private static File getFileInDirectory(String dependencyRoot, String virtualizedFilePath, List<String> extensions)
	{
		if (extensions == null)
		{
			File f = new File(dependencyRoot, virtualizedFilePath);
			if (f.exists())
			{
                try
                {
                    // The canonical form resolves "." and ".." segments, so the suffix check also
                    // rejects such paths; for root "/r", "app/tasks/x" gives "/r/app/tasks/x" and
                    // is accepted, while "app/../app/tasks/x" gives the same canonical path, which
                    // no longer ends with the request, so null is returned.
                    String path = f.getCanonicalPath();
                    path = path.replace('\\', '/');         // normalize separators to '/'
                    virtualizedFilePath = virtualizedFilePath.replace('\\', '/');

                    // canonical paths carry the on-disk case on case-insensitive file systems, so a mismatch is rejected
                    if (!path.endsWith(virtualizedFilePath))
                    {
                        return null;
                    }

                    return f;
                }
                catch (IOException e)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
		}
		else
		{
			// Extensions are tried in list order; with [".x", ".y"], "app/tasks/t" checks "t.x"
			// before "t.y".
			for (String extension : extensions)
			{
				File scriptFile = new File(dependencyRoot, virtualizedFilePath + extension);
				if (scriptFile.exists())
				{
					try
					{
                        String path = scriptFile.getCanonicalPath();
                        path = path.replace('\\', '/');             // normalize separators to '/'
                        virtualizedFilePath = virtualizedFilePath.replace('\\', '/');

                        // canonical paths carry the on-disk case on case-insensitive file systems, so a mismatch is rejected
                        if (!path.endsWith(virtualizedFilePath + extension))
                        {
                            // A failed check ends the search in this root without trying later
                            // extensions; the caller then moves on to the next root.
                            return null;
                        }

                        return scriptFile;
                    }
					catch (IOException e)
					{
						return null;
					}
				}
			}
			// No extension produced an existing file in this root.
			return null;
		}
	}
}
