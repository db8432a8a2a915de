/*
 * Serves flow definition files over HTTP verbs, each on* method reading the target path from
 * "/event/pathInfo" and delegating storage to FlowFileUtils. GET without a path lists the stored
 * flows with their URI and modification date as JSON, while GET with a path streams that flow's
 * text to the response writer. POST creates a flow only where none exists, PUT replaces one that
 * must exist, and both read the body through saveFlowFileStrategy. DELETE removes an existing
 * flow. Outcomes are passed back by putting status, view and output values into the global
 * context.
 */
package zero.assemble.flow.management.handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.assemble.flow.util.FlowFileUtils;
import zero.assemble.flow.util.MIME;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * This class implements RESTful Web Resource of Flow Definitions.
 * 
 */
public class AdminHandler {

	/** Generated class name, only for logging purpose */
	private static final String CLASS_NAME = AdminHandler.class
			.getCanonicalName();

	/** Logger variable to log format messages and errors */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			AdminHandler.class.getPackage().getName() + ".messages");
	
	/**
	 * Keys of each map in the GET listing, so they become the field names of every element of the
	 * JSON output.
	 */
	public static final String FLOW_INFO_KEY_URI = "flowURI";
	public static final String FLOW_INFO_KEY_DATE = "modified";

	public void onGET() throws FileNotFoundException, IOException {
		String flowPath = (String) GlobalContext.zget("/event/pathInfo");
		if (null == flowPath) {
			Map<String, File> flowFileMap = FlowFileUtils.listAllFlows();
			if (flowFileMap.size() > 0) {
				// Presized to the number of flows, so three stored files yield a three-element
				// list of {flowURI, modified} maps.
				List<Map<String, Object>> flowInfo = new ArrayList<Map<String, Object>>(flowFileMap.size());
				for (Map.Entry<String, File> it : flowFileMap.entrySet()) {
					Map<String, Object> flowInfoEntry = new HashMap<String, Object>();
					// lastModified gives milliseconds since the epoch, wrapped in a Date for the
					// JSON view.
					Date modified = new Date(it.getValue().lastModified());
					flowInfoEntry.put(FLOW_INFO_KEY_URI,  it.getKey());
					flowInfoEntry.put(FLOW_INFO_KEY_DATE, modified);
					flowInfo.add(flowInfoEntry);
				}
				GlobalContext.zpost("/request/json/output", flowInfo);
				GlobalContext.zput("/request/view", "JSON");

			} else {
				// An empty store is answered with 404 and the error view rather than with an empty
				// JSON list.
				GlobalContext.zput("/request/status", 404);
				GlobalContext.zput("/request/view", "error");
			}
			// Rendering runs for both listing outcomes; the single-file branch below writes to the
			// writer directly and does not render a view.
			ViewEngine.render();

		} else {
			/*
			 * Delegate the operation to read the file
			 */
			GlobalContext.zput("/request/headers/out/Content-Type", "text/plain");

			// The writer is fetched from the context so the file text goes straight into the
			// response body with the plain-text header set just above.
			PrintWriter writer = (PrintWriter) GlobalContext
					.zget("/request/writer");
			FlowFileUtils.writeTo(flowPath, writer);
		}
	}

	public void onPOST() throws FileNotFoundException {
		String flowPath = (String) GlobalContext.zget("/event/pathInfo");
		// A non-null file means a flow is already stored under this path.
		File flowFile = FlowFileUtils.getFlowFile(flowPath);
		if (flowFile != null) {
			/*
			 * When file already exists
			 */
			GlobalContext.zput("/request/status", 406);
			// POST never overwrites: an existing flow yields 406 with a message, and replacement
			// goes through onPUT.
			GlobalContext.zput("/request/view", "error");
			GlobalContext.zput("/request/error/message",
					"Flow file already exists under '" + flowPath + "'");
			ViewEngine.render();

		} else {
			/*
			 * Delegate the operation of writing the file onto the storage
			 * 
			 * Distinguish input type
			 */
			String contentType = (String) GlobalContext
					.zget("/request/headers/in/Content-Type");
			try {
				saveFlowFileStrategy(flowPath, contentType);
				GlobalContext.zput("/request/status", 200);

			} catch (IOException ioe) {
				// Wrapped unchecked because onPOST declares only FileNotFoundException.
				throw new RuntimeException(ioe);
			}
		}

	}

	public void onPUT() throws IOException {
		String flowPath = (String) GlobalContext.zget("/event/pathInfo");
		File flowFile = FlowFileUtils.getFlowFile(flowPath);
		// PUT only replaces, so unlike POST it fails when nothing is stored under the path.
		if (flowFile == null) {
			throw new FileNotFoundException("Flow File is not found under '"
					+ flowPath + "'");
		}
		
		String contentType = (String) GlobalContext
				.zget("/request/headers/in/Content-Type");
		saveFlowFileStrategy(flowPath, contentType);
	
		// 204 signals a successful replace with no body and no rendered view.
		GlobalContext.zput("/request/status", 204);
	}

	public void onDELETE() throws FileNotFoundException {
		String flowPath = (String) GlobalContext.zget("/event/pathInfo");
		File flowFile = FlowFileUtils.getFlowFile(flowPath);
		if (flowFile == null) {
			throw new FileNotFoundException("Flow File is not found under '"
					+ flowPath + "'");
		}
		// Existence is checked first so a missing flow surfaces as FileNotFoundException before
		// any delete is attempted.
		FlowFileUtils.deleteFlowFile(flowPath);

		GlobalContext.zput("/request/status", 204);
	}

	/**
	 * Picks the body source from the content type: an XML MIME type reads the raw request stream,
	 * while any other type or a missing Content-Type reads the "script" form parameter as text.
	 * Either reader is handed to postNewFlow, shared by POST and PUT.
	 */
	private void saveFlowFileStrategy(String flowPath, String contentType)
			throws IOException {
		Reader contentReader;
		if (contentType != null && new MIME(contentType).isXML()) {
			InputStream is = (InputStream) GlobalContext.zget("/request/input");
			contentReader = new InputStreamReader(is);

		} else {
			String flowContent = (String) GlobalContext
					.zget("/request/params/script");
			contentReader = new StringReader(flowContent);
		}
		FlowFileUtils.postNewFlow(flowPath, contentReader);
	}

}
