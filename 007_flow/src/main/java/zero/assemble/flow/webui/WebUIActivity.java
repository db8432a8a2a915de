package zero.assemble.flow.webui;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.splice.ActivitySupport;
import zero.assemble.flow.splice.Input;
import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.MIME;
import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.RenderUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.utils.URIUtils;
import zero.core.utils.VDirectory;
import zero.core.views.ErrorPage;
import zero.util.FirstElementList;

/**
 * Implementation of the activity to support exchange with web browser.
 */
public class WebUIActivity extends ActivitySupport implements WebUIConstants {

	private static final long serialVersionUID = 3139193017938478335L;
	
	private static final String CLASS_NAME = WebUIActivity.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, WebUIActivity.class.getPackage().getName()+".messages");

	public WebUIActivity(String name) {
		super(new QName(null, "webUI"), name);
	}
	
	public static enum NotificationStatus {
		start,
		complete
	}
	
	/**************************************************************************
	 * execute
	 */
	public boolean execute(FlowContext context) throws Exception {
		// Evaluates the attributes. When assignTo is set, the assignee is notified with status
		// start. Otherwise the browser is redirected to this activity's own URL.
		if(logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "ENTERING_EXECUTE", context);
		}
		Map<String, String> evaluatedAttributes = this.evaluateAttributes(context);
		String assignTo = evaluatedAttributes.get(ATTR_NAME_ASSIGNTO);
		if(assignTo != null) {
			//Notify the assignee
			this.sendNotification(context, NotificationStatus.start);
		}else {
			String redirectURL = this.generateAbsoluteWebAppUrl(context);
			if(logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "SETUP_REDIRECT_URL", new Object[] { super.getName(), redirectURL });
			}
			RenderUtils.setRedirectURL(redirectURL);
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "EXIT_EXECUTE", context);
		}
		//Register the trigger so the flow resumes on the next request to this activity
		Trigger trigger = new WebUITrigger(this.getName());
		// The trigger is registered in both branches. Returning false leaves the flow parked until
		// a request to this activity's URL matches the trigger.
		context.registerTrigger(this, trigger);
		return false;//Do not wait here
	}
	
	/**
	 * A GET re-registers the trigger and keeps the flow waiting. A POST stores the submission and
	 * returns true so the flow advances. Any other method gets a 405 and keeps the value
	 * super.resume returned.
	 */
	public boolean resume(FlowContext context, Trigger trigger) throws Exception {
		if(logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "ENTERING_RESUME", new Object[] { context, trigger });
		}
		boolean result = super.resume(context, trigger);
		//Process the HTTP response
		String httpMethod = (String)GlobalContext.zget("/request/method");
		// Enum.valueOf throws if the method name is not an Operation constant, so the request
		// fails before any handler runs.
		Connection.Operation operation = Connection.Operation.valueOf(httpMethod);
		HttpHandler handler = new HttpHandler(this);
		if(operation == Connection.Operation.GET) {
			//Do not exit flow, just config the waiting status
			handler.handleGET(context);
			// The same trigger is registered again, so a later POST can still resume this
			// activity.
			context.registerTrigger(this, trigger);
			result = false;
		}else if(operation == Connection.Operation.POST) {
			try {
				handler.handlePOST(context);
				result = true;
			}catch(Exception e) {
				//Generate error 500
				ErrorPage.send(500, null, e.getMessage(), e);
				//Remember to register trigger so that we can go again
				//when it is refreshed.
				context.registerTrigger(this, trigger);
				// Marks the request rendered so WebUITrigger does not match again for this
				// request, while a refresh can retry.
				RenderUtils.setRequestRendered();
				result = false;
			}
			if(result) {
				// The raw attribute is read here only to check for null. The evaluated value is
				// not needed.
				Object assignTo = super.getAttribute(ATTR_NAME_ASSIGNTO);
				if(assignTo != null) {
					//User responded and ready to go to next activity (human trigger)
					this.sendNotification(context, NotificationStatus.complete);
				}
			}
		}else {
			//UnsupportedMethod Exception
			ErrorPage.send(405, null, "Method Not Found", new Exception("Unsupported method: "+httpMethod+" "+context.getRequestUri()));
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "EXIT_RESUME", new Object[] { context, trigger });
		}
		// The Location header is set to the flow location on every exit path, including error
		// pages.
		GlobalContext.zput("/request/headers/out/Location", context.getFlowLocation());
		return result;
	}
	
	/**
	 * For example, a flow location of "/flows/order" and an activity named "approve" give the
	 * absolute form of "/flows/order/approve".
	 */
	public String generateAbsoluteWebAppUrl(FlowContext context) {
		return URIUtils.getAbsoluteUri(context.getFlowLocation()+"/"+this.getName());
	}
	
	/**
	 * Fires the notification event. Handlers read these keys, such as activityName, dataURL,
	 * attributes and status, so the key names must stay stable.
	 */
	private void sendNotification(FlowContext context, NotificationStatus status) throws Exception {
		Map<String, Object> eventData = new HashMap<String, Object>();
		
		String absoluteUrl = this.generateAbsoluteWebAppUrl(context);
		eventData.put("activityName", this.getName());//Do not change the key
		eventData.put(PARAM_NAME_ACCESSING_URL, absoluteUrl);//Do not change the key
		//Assignee mail address
		eventData.put("attributes", evaluateAttributes(context));
		//Evaluate the notification variable
		String resultVariableName = getNotificationResultVariableName();
		Object notificationVariable = context.getVariable(resultVariableName);
		eventData.put("NotificationVar", notificationVariable);
		//Pass content and content map depending on what name is used in input
		List<Object> content = new ArrayList<Object>();
		Map<String, Object> contentMap = new HashMap<String, Object>();
		List<InvocationResult> inputValues = this.evaluateInputs(context);
		
		// Pairs each result with the input at the same position, assuming evaluateInputs returns
		// one result per input in order. Unnamed inputs appear only in the list.
		int i=0;
		for(InvocationResult invocationResult:inputValues) {
			Input input = this.getInputs().get(i++);
			if(input.getName() != null) {
				contentMap.put(input.getName(), invocationResult.getValue());
			}
			content.add(invocationResult.getValue());
		}
		eventData.put("inputs", content);
		eventData.put("inputMap", contentMap);
		eventData.put(NOTIFICATION_STATUS, status);
		try {
			Map<String, Object> eventDataResult = EventEngine.fire(NOTIFICATION_EVENT_NAME, eventData);//Notify
			Object notificationResult = eventDataResult.get("result");
			// A null result leaves the existing notification variable unchanged.
			if(notificationResult != null) {
				context.setVariable(resultVariableName, notificationResult);//Put the notification result
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "FAILED_NOTIFY_ASSIGNEE", e);
			// Rethrown so that execute or resume fails instead of continuing without a
			// notification.
			throw e;
		}
	}
	
	private String getNotificationResultVariableName() {
		// For example, an activity named "review" gives "_reviewNotificationVar".
		return "_"+this.getName()+NOTIFICATION_DATA_VARIABLE_NAME_SUFFIX;
	}
	
	/**
	 * Internal helper class to process HTTP methods and generate corresponding
	 * results.
	 *
	 */
	private static class HttpHandler {
		
		private WebUIActivity activity;
		/**
		 * Read once when the class is initialized, so later configuration changes are not seen.
		 */
		private static final String DEFAULT_RESPONSE_LOCATION = (String)GlobalContext.zget("/config/activity/webUI/responsePageLocation");
		
		HttpHandler(WebUIActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * Processes for HTTP GET method, typically special for
		 * renderable data.
		 */
		void handleGET(FlowContext context) throws Exception {
			InvocationResult resultForRender = null;
			String view = this.getViewUri(context);
			// getViewUri returns null only when the data parameter is present, so this 404 means a
			// data request on an activity with no inputs.
			if(this.activity.getInputs().size() <= 0 && view == null) {//Neither a view nor an input to render
				ErrorPage.send(404, null, "No view nor data input in activity '"+this.activity.getName()+"'", null);
			}else {
				//Only consider first one
				if(this.activity.getInputs().size() > 0) {
					// Any further inputs are ignored for rendering.
					Input input = this.activity.getInputs().get(0);//Consider only one input
					resultForRender = ActivitySupport.evaluateInput(context, this.activity.getName(), input);
				}
				GlobalContext.zput("/request/headers/out/Location", context.getFlowLocation());
				RenderUtils.render(resultForRender, view, null);
			}
			// The request is marked rendered in both branches, including after the 404.
			RenderUtils.setRequestRendered();
		}
		
		/**
		 * Processes for HTTP POST method, storing the submitted data
		 * in the output variable.
		 */
		void handlePOST(FlowContext context) throws Exception {
			InvocationResult originalData = RESTUtils.extractParamFromRequest();
			InvocationResult resultForOutput = null;
			try {
				resultForOutput = getZRMData(originalData);
			}catch(Exception e) {
				throw e;
			}
			//Store in the variable
			String outputVariable = this.activity.getOutputVariable();
			// getZRMData either returns a result or throws, so resultForOutput is never null here.
			context.getVariableResolver().setVariable(outputVariable, resultForOutput.getValue());
			// The content type is stored as metadata next to the output variable, so later readers
			// know whether it holds JSON or raw form data.
			String contentTypeUri = context.getVariableMetadataUri(outputVariable, "contentType");
			GlobalContext.zput(contentTypeUri, resultForOutput.getContentType());
			if(logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "PREPARE_DEFAULT_REDIRECT", new Object[] { this.activity.getName(), DEFAULT_RESPONSE_LOCATION });
			}
			RenderUtils.setRedirectURL(DEFAULT_RESPONSE_LOCATION);
		}
		
		private String getViewUri(FlowContext context) throws FileNotFoundException {
			String viewCandidate = null;
			//A data request parameter means no view is wanted
			boolean isData = GlobalContext.zcontains("/request/params/data");
			if(isData) {
				return null;//Do not proceed and return null
			}
			//view attribute
			if(this.activity.getAttribute(ATTR_NAME_VIEW) != null) {
				viewCandidate = (String)ExpressionHelper.eval(context.getVariableResolver(), 
						this.activity.getAttribute(ATTR_NAME_VIEW));
			}
			//if null, get default URI by convention.
			if(viewCandidate == null) {
				viewCandidate = getViewUriByConvention(context.getFlowUri(), this.activity.getName());
				// Only the conventional path is checked for a template. A view given by attribute
				// is returned unchecked.
				File defaultTemplate = VDirectory.getVFile("app/views"+viewCandidate);
				if(defaultTemplate == null) {//No view template for this flow location and activity
					throw new FileNotFoundException("View template is not found: "+viewCandidate);
				}
			}
			return viewCandidate;
		}
		
		private static InvocationResult getZRMData(InvocationResult originalData) {
			String contentType = originalData.getContentType();
			MIME mimeType = new MIME(contentType);
			// The "type" field names the ZRM type. Without it, the raw form map is returned with
			// its form content type.
			if("application/x-www-form-urlencoded".equals(mimeType.getType())) {//HTML form submission
				@SuppressWarnings("unchecked")
				Map<String, FirstElementList<String>> formData = (Map<String, FirstElementList<String>>)originalData.getValue();
				// remove takes the type field out of the map, so it does not become a member
				// field.
				FirstElementList<String> typeName = formData.remove("type");
				if(typeName != null) {
					// Uses the overload that skips validation.
					Map valueMap = ZRMUtils.fromFormData(formData, typeName.get(0));
					return new InvocationResult(valueMap, "application/json");
				}else {
					return originalData;
				}
			}else if(mimeType.isJSON()) {
				return originalData;
			}else {
				// Any other content type fails the POST, which resume turns into a 500 page.
				throw new FlowException("Unsupported content type:"+contentType);
			}
		}
		
		private static String getViewUriByConvention(String flowUri, String activityName) {
			// For example, "/flows/order/" becomes "/flows/order", and resolving "./approve.gt"
			// gives "/flows/approve.gt", a file beside the flow rather than inside a directory
			// named after it.
			if(flowUri.endsWith("/")) {
				flowUri = flowUri.substring(0, flowUri.length()-1);
			}
			return URI.create(flowUri).resolve("./"+activityName+".gt").toString();
		}
	}
}
