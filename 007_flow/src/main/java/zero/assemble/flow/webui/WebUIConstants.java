/*
 * Names shared by the webUI activity and its notification handler, covering attribute keys, the
 * notification event and its event-data keys.
 */
package zero.assemble.flow.webui;

public interface WebUIConstants {

	String ATTR_NAME_ASSIGNTO = "assignTo";
	String ATTR_NAME_VIEW = "view";
	String ATTR_NAME_TITLE = "title";
	String PARAM_NAME_DATA = "data";
	
	String NOTIFICATION_EVENT_NAME = "webUINotification";
	/**
	 * Combined as "_" + activity name + this suffix to name the flow variable that holds the
	 * notification result.
	 */
	String NOTIFICATION_DATA_VARIABLE_NAME_SUFFIX = "NotificationVar";
	String NOTIFICATION_EMAIL_TEMPLATE_URL = "notification/webUIEmail.gt";
	String NOTIFICATION_STATUS = "status";
	String PARAM_NAME_ACCESSING_URL = "dataURL";
}
