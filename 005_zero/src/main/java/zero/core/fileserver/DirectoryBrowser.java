/*
 * Serves directory listings on GET. The path from /event/path is listed through VDirectory, and
 * the path and its files are stored under /request/directory and /request/dirContents. The view
 * named by /config/fileserver/directoryView is then rendered, and it reads those values. POST, PUT
 * and DELETE get a 405 with an Allow header.
 */
package zero.core.fileserver;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.utils.VDirectory;
import zero.core.views.ErrorPage;
import zero.core.views.ViewEngine;

/**
 * Generates a directory listing in response to file download requests
 * 
 */
public class DirectoryBrowser {
	public void onGET() {
			String path = (String) GlobalContext.zget("/event/path");
			returnDirectoryListing(path);
	}

	public void onPOST() {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);

	}

	public void onPUT() {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	public void onDELETE() {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	private static void returnDirectoryListing(String path) {
		// Both values must be in the request zone before render is called, because the view reads
		// them from there.
		List<File> children = VDirectory.listFiles(path);
		GlobalContext.zput("/request/directory", path);
		GlobalContext.zput("/request/dirContents", children);

		String templateName = (String) GlobalContext.zget("/config/fileserver/directoryView");
		GlobalContext.zput("/request/view", templateName);
		ViewEngine.render();
	}

}
