/*
 * Handles the notification event fired by the webUI activity by turning it into a sendMailActivity
 * event. It reads the activity name, assignee, title and page URL from the event data, and the
 * sender from configuration. It then builds an HTML mail from the email template.
 */
package zero.assemble.flow.webui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

public class WebUINotificationHandler {

	private static final String CLASS_NAME = WebUINotificationHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, WebUINotificationHandler.class.getPackage().getName()+".messages");

	public void onWebUINotification() throws Exception {
		String activityName = (String)GlobalContext.zget("/event/activityName");
		logger.log(Level.INFO, "ENTERING_SEND_NOTIFY", activityName);
		Map<String, Object> eventData = new HashMap<String, Object>();
		// Read from the evaluated attributes map the activity put under "attributes", so this is
		// the assignee's mail address.
		String assignTo = (String)GlobalContext.zget("/event/attributes#assignTo");
		String title = (String)GlobalContext.zget("/event/attributes#title");
		String sender = (String)GlobalContext.zget("/config/assemble/flow/smtp/from");
		String webpageUrl = (String)GlobalContext.zget("/event/dataURL");
		List<String> inputs = new ArrayList<String>(1);
		// The page URL is the only input, so the mail template receives the link to the waiting
		// activity as its single input.
		inputs.add(webpageUrl);
		eventData.put("inputs", inputs);
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("address", assignTo);
		attributes.put("subject", title);
		attributes.put("sender", sender);
		attributes.put("view", WebUIConstants.NOTIFICATION_EMAIL_TEMPLATE_URL);
		eventData.put("attributes", attributes);
		eventData.put("contentType", "text/html");//Send the mail as HTML
		WebUIActivity.NotificationStatus status = (WebUIActivity.NotificationStatus)GlobalContext.zget("/event/status");
		// Only the start status sends mail; a complete status or a missing status fires nothing.
		if(status == WebUIActivity.NotificationStatus.start) {
			EventEngine.fire("sendMailActivity", eventData);
		}
	}
}
