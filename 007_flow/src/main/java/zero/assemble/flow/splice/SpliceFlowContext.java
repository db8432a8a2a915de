/*
 * Keeps all runtime state of one flow instance in the GlobalContext under a single instance URI
 * prefix, so the object itself holds only derived key strings, a few identifiers and the template.
 * The first constructor reattaches to an existing instance by reading back the id, uri, request
 * path and template id that the three-argument constructor stores. The other two constructors
 * create fresh state: one at the fixed request-scoped URI, the other at a URI chosen by the flow's
 * scope. prepareUris must run before any accessor, because every getter and setter builds its key
 * from the fields it sets; prepareUriValues then seeds the queue, resolver, completed list and
 * lock.
 */
package zero.assemble.flow.splice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.FlowTemplate;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.core.impl.FlowContextImpl;
import zero.assemble.flow.core.impl.VariableResolverImpl;
import zero.assemble.flow.manager.FlowTemplateManager;
import zero.core.context.GlobalContext;

public class SpliceFlowContext extends FlowContextImpl {
	public static final String FLOW_STATE ="flow-state";
	public static final String STATES ="states";
	public static final String WORKING_QUEUE ="workingQueue";
	public static final String TEMPLATE = "template";
	public static final String VARIABLE_RESOLVER="variables";
	public static final String VARIABLE_METADATA="variable-metadata";
	public static final String COMPLETED_ACTIVITIES="completedActivites";
	public static final String LOCK = "lock";
	public static final String FLOW_ID = "flow-id";
	public static final String FLOW_URI = "flow-uri";
	public static final String FLOW_REQUEST_URI = "request-uri";
    protected String instanceUri;
    protected String flowPath;
	protected String workingQueueUri;
	protected String statesUri;
	protected String variableResolverUri;
	protected String variableMetadataUri;
	protected String flowStateUri;
	protected String completedActivitiesUri;
	protected String lockUri;
	protected FlowTemplate flowTemplate= null;
	
	/**
	 * Reattaching constructor: it calls only prepareUris and not prepareUriValues, so the stored
	 * working queue, resolver, completed list and lock of the instance are reused rather than
	 * replaced.
	 */
	public SpliceFlowContext(String instanceUri){
		this.instanceUri = instanceUri;
		flowID = (String) GlobalContext.zget(instanceUri+"/"+FLOW_ID);
		flowUri = (String) GlobalContext.zget(instanceUri+"/"+FLOW_URI);
		flowPath =(String) GlobalContext.zget(instanceUri+"/"+FLOW_REQUEST_URI);
		String templateID = (String) GlobalContext.zget(instanceUri + "/"+TEMPLATE);
		flowTemplate = FlowTemplateManager.instance.getFlowTemplate(templateID);
		prepareUris();
	}
	
	/**
	 * Tests for the lock key, which prepareUriValues writes for every newly created instance.
	 */
	public static boolean isExisted(String instanceUri){
		return GlobalContext.zcontains(instanceUri+"/"+LOCK);
	}
	
	/**
	 * Creates request-scoped state at the fixed URI; prepareUriValues overwrites any queue,
	 * resolver, completed list and lock already stored there.
	 */
	public SpliceFlowContext(FlowTemplate template){
		this.instanceUri = "/request/flow/instance";
		flowTemplate = template;
		prepareUris();
		prepareUriValues();
	}
	
	/**
	 * The instance URI depends on the template flow's scope; for example, APP scope with flowID
	 * "42" gives "/app/flow/instances/42". The id, uri, template id and path are stored afterwards
	 * so the reattaching constructor can rebuild this context; the path is skipped when null.
	 */
	public SpliceFlowContext(String flowUri, String flowID, FlowTemplate template) {
		super(flowUri,flowID);
		this.instanceUri = getInstanceURI(template.getFlow(),flowID);
		this.flowTemplate = template;
		flowPath = template.getFlowURI();
		prepareUris();
		prepareUriValues();
		
		GlobalContext.zput(instanceUri+"/"+FLOW_ID,flowID);
		GlobalContext.zput(instanceUri+"/"+FLOW_URI,flowUri);
		GlobalContext.zput(instanceUri+"/"+TEMPLATE, template.getID());
		if(this.flowPath != null)
			GlobalContext.zput(instanceUri+"/"+FLOW_REQUEST_URI,this.flowPath);
	}
	
	
	/**
	 * Each key is the instance URI plus a fixed suffix, e.g. "/app/flow/instances/42" gives
	 * "/app/flow/instances/42/workingQueue" and "/app/flow/instances/42/lock".
	 */
	protected void prepareUris(){
		workingQueueUri = instanceUri+"/"+WORKING_QUEUE;
		statesUri = instanceUri+"/"+STATES;
		variableResolverUri = instanceUri+"/"+VARIABLE_RESOLVER;
		variableMetadataUri = instanceUri+"/"+VARIABLE_METADATA;
		flowStateUri = instanceUri+"/"+FLOW_STATE;
		completedActivitiesUri = instanceUri+"/"+COMPLETED_ACTIVITIES;
		lockUri = instanceUri+"/"+LOCK;
	}
	
	/**
	 * The lock value is an empty array, used only as the object returned by getLock.
	 */
	protected void prepareUriValues(){
		GlobalContext.zput(workingQueueUri,new ArrayList<FlowContext.WorkItem>());
		GlobalContext.zput(variableResolverUri,new VariableResolverImpl(this));
		GlobalContext.zput(completedActivitiesUri,new ArrayList<String>());
		GlobalContext.zput(lockUri,new Byte[0]);
	}

	public String getAbsoluteUri(){
		Long port = (Long)GlobalContext.zget("/config/http/port");
		return (String)GlobalContext.zget("/request/scheme","http")+"://"+
				(String)GlobalContext.zget("/request/serverName","localhost")+":"+
				GlobalContext.zget("/request/serverPort",port)+flowUri+flowID;
	}

	/**
	 * Reads the stored key rather than the flowPath field, so a reattached context returns the
	 * persisted path.
	 */
	public String getFlowPath(){
		
		return (String)GlobalContext.zget(instanceUri+"/"+FLOW_REQUEST_URI);
	}
	
	/**
	 * An instance whose state was never set reports UNKNOWN.
	 */
	public FlowState getFlowState() {
		return (FlowState) GlobalContext.zget(flowStateUri,FlowState.UNKNOWN);
	}

	/**
	 * After the superclass step, publishes the flow uri, path and id under request keys; activate
	 * repeats this so a resumed instance exposes them in the new request.
	 */
	@Override
	public void initialize() {
		super.initialize();
		GlobalContext.zput("/request/flow/uri", getAbsoluteUri());
		GlobalContext.zput("/request/flow/path",getFlowPath());
		GlobalContext.zput("/request/flow/id",getFlowID());
	}
	
	@Override
	public void activate() {
		super.activate();
		GlobalContext.zput("/request/flow/uri",getAbsoluteUri());
		GlobalContext.zput("/request/flow/path",getFlowPath());
		GlobalContext.zput("/request/flow/id",getFlowID());
	}

	/**
	 * Superclass completion runs first, then the flow is notified with this context.
	 */
	@Override
	public void complete() {
		super.complete();
		this.getFlow().complete(this);
	}
	
	@Override
	public void passivate() {
		super.passivate();
		this.getFlow().passivate(this);		
	}
	
	public void setFlowState(FlowState state){
		GlobalContext.zput(flowStateUri,state);
	}
	
	/**
	 * Returns the object stored at lockUri instead of a field, so it is whatever prepareUriValues
	 * placed there for this instance.
	 */
	@Override
	protected Object getLock() {
		Object lock = GlobalContext.zget(lockUri);
		return lock;
	}
	
	@Override
	protected void changeActivityState(Activity activity, ActivityState state) {
   		// States are keyed by activity name, so two activities with the same name share one state
   		// entry.
   		String key = statesUri+"/"+activity.getName();
		GlobalContext.zput(key,state);
	}


	@SuppressWarnings("unchecked")
	@Override
	protected List<String> getComletedActivities() {
		List<String> completedActivities = (List<String>)GlobalContext.zget(completedActivitiesUri);
		return completedActivities;
	}


	/**
	 * An activity with no stored state reports UNINITIALIZED.
	 */
	public ActivityState getState(Activity activity) {
		return (ActivityState) GlobalContext.zget(statesUri+"/"+activity.getName(),ActivityState.UNINITIALIZED);
	}

	public VariableResolver getVariableResolver() {
		return (VariableResolver) GlobalContext.zget(variableResolverUri);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<FlowContext.WorkItem> getWorkingQueue() {
		List<FlowContext.WorkItem> queue = (List<FlowContext.WorkItem>)GlobalContext.zget(workingQueueUri);
		return queue;
	}

	public Flow getFlow() {
		return this.flowTemplate.getFlow();
	}

	@SuppressWarnings("unchecked")
	public <T> T getVariableMetadata(String variable, String name) {
		return (T) GlobalContext.zget(getVariableMetadataUri(variable,name));
	}

	public void setVariableMetadata(String variable, String name,Object value) {
		// Null values are ignored, so existing metadata cannot be cleared through this method.
		if(value !=null)
			GlobalContext.zput(getVariableMetadataUri(variable,name),value);
	}

	public File getFlowFile(){
		return flowTemplate.getFile();
	}

	/**
	 * APP scope gives a per-id URI under the application area, USER scope throws, and every other
	 * scope shares the single request-scoped URI.
	 */
	public String getInstanceURI(Flow flow, String flowID) {
		String flowGCUri = null;
		switch(flow.getScope()){
			case APP:
				flowGCUri = "/app/flow/instances/"+flowID;
				break;
			case USER:
				throw new UnsupportedOperationException(" The flow scope of \"USER\" is not supported yet!");
			default:
				flowGCUri = "/request/flow/instance";
				break;
		}
		return flowGCUri;
	}
	
	public String getVariableUri(String variable){
		// Variables are addressed with a "#" fragment on the resolver key, not with a path
		// segment.
		return variableResolverUri+"#"+variable;
	}
	
	public String getVariableMetadataUri(String variable, String name){
		// For example, variable "order" and name "type" give variableMetadataUri + "/order/type".
		return variableMetadataUri+"/"+variable+"/"+name;
	}
	
	public String getCompletedActivitiesUri(){
		return completedActivitiesUri;
	}
	
	public String getURI(){
		return instanceUri;
	}
	
	public String getRequestUri(){
		return (String)GlobalContext.zget("/request/uri");
	}
	
	public String getInstanceUri(){
		return this.instanceUri;
	}

}
