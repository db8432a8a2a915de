package zero.assemble.flow.manager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowTemplate;
import zero.assemble.flow.manager.impl.FlowTemplateManagerImpl;

/**
 * The manager to record {@link FlowTemplate flow definitions}. It is also
 * the central point when a flow instance needs a {@link FlowTemplate}.  
 * {@link #getFlowTemplate(String, File)} will be called every time when a flow
 * instance is started, because it needs to check whether the flow
 * file has been updated.
 * 
 */
public abstract class FlowTemplateManager {
	private static final String CLASS_NAME = FlowTemplateManager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowTemplateManager.class.getPackage().getName() + ".messages");

	/**
	 * The static instance of {@link FlowTemplateManager}.
	 */
	public static final FlowTemplateManager instance = new FlowTemplateManagerImpl();
	
	/**
	 * Protected to allow customization class to extend it.
	 */
	protected FlowTemplateManager() {
	}
	
	/**
	 * Returns a flow definition object ({@link FlowTemplate}) per the given flow uri.
	 * The flow file is parsed again if no template is registered for the uri or
	 * the file has been updated.
	 * <p> 
	 * The returned {@link FlowTemplate flow template} is shared among all
	 * flow instances of the same flow process. Therefore, the flow process 
	 * cannot hold any instance-related data.
	 * @param flowURI The flow uri
	 * @param flowFile Path of the given flow file
	 * @return An instance of {@link FlowTemplate} for the given flow URI.
	 * @throws Exception
	 */
	public FlowTemplate getFlowTemplate(String flowURI, File flowFile) throws Exception {
		FlowTemplate template =  getFlowTemplateByURI(flowURI);
		// The file is parsed again when no template is cached or the file has changed since the
		// template was built.
		if (template == null || template.isUpdated(flowFile)) {
			String name = flowFile.getAbsolutePath();
			// The extension keeps its dot: "/app/order.flow" gives ".flow". A path with no '.'
			// makes substring(-1) throw. A dot only in a directory name yields text from that
			// directory.
			String dotExtName = name.substring(name.lastIndexOf('.'));
			Parser parser = ParserFactory.instance.findParser(dotExtName);
			// Files are always parsed with validation, unlike getFlowTemplateForDebug.
			Flow flow = parser.parse(flowFile, true);
			// The file is kept in the template so isUpdated can detect later changes.
			template = new FlowTemplate(flow, flowFile, flowURI);
			registerFlowTemplate(flowURI, template);
		}
		return template;
	}
	
	/**
	 * A method to create a {@link FlowTemplate} from the given flow definition
	 * without validation, using the ".flow" parser.
	 * @param flowDef
	 * @return {@link FlowTemplate}
	 * @throws Exception
	 */
	public FlowTemplate getFlowTemplateForDebug(InputStream flowDef) throws Exception {
		// The ".flow" parser is always used here, whatever the content is.
		Parser parser = ParserFactory.instance.findParser(".flow");
		Flow flow = parser.parse(flowDef, false);
		FlowTemplate template = new FlowTemplate(flow);
		// Debug templates are registered under a null URI.
		registerFlowTemplate(null, template);
		return template;
	}
	
	/**
	 * Register the new {@link FlowTemplate} with the given <i>flow uri</i> so that
	 * you can retrieve the {@link FlowTemplate} later by specifying the <i>flow uri</i>.
	 * @param flowURI The key to identify the given flow definition.
	 * @param template The {@link FlowTemplate} instance to register.
	 */
	protected abstract void registerFlowTemplate(String flowURI, FlowTemplate template);

	/**
	 * Find the flow definition by the uri that was placed in the 
	 * user request to trigger the flow.
	 * @param flowURI
	 * @return <code>null</code> if not found;
	 */
	public abstract FlowTemplate getFlowTemplate(String flowURI);

	/**
	 * Find the {@link FlowTemplate} with the <i>flowURI</i> as the key.
	 * @see #getFlowTemplate(String, File)
	 * @param flowURI
	 * @return null if not found.
	 */
	public abstract FlowTemplate getFlowTemplateByURI(String flowURI);

	/**
	 * To check if the {@link FlowTemplate} of the giving <i>flow uri</i> 
	 * has registered, by calling {@link #getFlowTemplateByURI(String)}.
	 * @param flowURI
	 * @return <code>true</code> if the {@link FlowTemplate} has registered.
	 */
	public boolean isFlowTemplateRegistered(String flowURI) {
		return getFlowTemplateByURI(flowURI) != null;
	}
}
