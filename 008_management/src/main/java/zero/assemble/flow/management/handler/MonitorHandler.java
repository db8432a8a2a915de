/*
 * Exposes flow instances over GET: without a flowId it lists the instances reported by
 * FlowManager, sorted by FlowInstanceInfoComparator, into a monitoring template. With a flowId it
 * looks the instance up through FlowContextFactory and returns one named variable as XML. That
 * lookup requires a "variable" parameter, an existing instance and a DOM Node value, and throws
 * otherwise.
 */
package zero.assemble.flow.management.handler;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.manager.FlowContextFactory;
import zero.assemble.flow.manager.FlowInstanceInfo;
import zero.assemble.flow.manager.FlowInstanceInfoComparator;
import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * This class implements RESTful Web Resource of Flow Instances.
 * 
 * @see FlowContextFactory
 */
public class MonitorHandler {

	public void onGET() throws FileNotFoundException {
		String flowId = (String) GlobalContext.zget("/event/flowId");
		if (null == flowId) {
			// findInstances is called with null here, and the returned list is sorted in place
			// before being handed to the view.
			List<FlowInstanceInfo> infoList = FlowManager.instance.findInstances(null);
			Collections.sort(infoList, new FlowInstanceInfoComparator());
			
			GlobalContext.zput("/request/view", "flowmonitor/flowinfo.gt");
			GlobalContext.zput("/request/flow/output", infoList);
			
			ViewEngine.render();

		} else {
			String variableName = (String) GlobalContext
					.zget("/request/params/variable");
			// Under a flowId only a variable sub-resource can be read, so a request without one is
			// rejected.
			if (variableName == null) {
				throw new RuntimeException(
						"Invalid resource accessing under flow instance: "
								+ flowId);
			}

			FlowContext context = FlowContextFactory.instance
					.findInstance(flowId);
			if (context == null) {
				throw new FileNotFoundException("Flow instance is not found :");
			}

			Object value = context.getVariable(variableName);
			// instanceof is false for null as well, so a variable that is unset or not a DOM Node
			// is rejected alike.
			if (!(value instanceof Node)) {
				throw new RuntimeException(
						"Invalid access on flow instance: " + flowId);
			}

			// The XML view renders the Node stored under "/request/xml/output".
			GlobalContext.zput("/request/view", "XML");
			GlobalContext.zput("/request/xml/output", value);
			ViewEngine.render();
		}

	}

}
