/*
 * Holds the activity handlers for Atom Publishing Protocol steps. Each handler reads its settings
 * from GlobalContext under /event/attributes and its entries from /event/inputs, then calls
 * APPClient. List, create and update write the response value and content type to /event/result
 * and /event/resultContentType. Retrieve hands the GET to RESTUtils, and delete writes nothing to
 * these keys.
 */
package zero.assemble.flow.feed.operator;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.APPClient;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class APPOperators
{
	private static final String CLASS_NAME = APPOperators.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, APPOperators.class.getPackage().getName() + ".messages");
	
	/**
	* Lists the entries of the collection given by the 'url' attribute.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onListEntriesActivity() throws Exception
	{
		// The attributes map must exist, or the get throws a NullPointerException. A relative url
		// is turned into an absolute one first.
		Map<String, Object> attributes = (Map<String, Object>) GlobalContext.zget("/event/attributes");
		String url = (String)attributes.get("url");
		String absoluteUrl = URIUtils.generateAbsolutePath(url);

		InvocationResult response = APPClient.instance.listEntries(absoluteUrl);

		GlobalContext.zput("/event/result", response.getValue());
		GlobalContext.zput("/event/resultContentType", response.getContentType());
	}
	
	/**
	* Creates the first input entry in the collection given by the 'url' attribute.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onCreateEntryActivity() throws Exception
	{
		Map<String, Object> attributes = (Map<String, Object>) GlobalContext.zget("/event/attributes");
		String url = (String)attributes.get("url");
		String absoluteUrl = URIUtils.generateAbsolutePath(url);
		
		List<?> ins = (List<?>) GlobalContext.zget("/event/inputs");
		// Only the first input is sent. An empty input list throws here.
		Node inputNode = DOMUtils.instance.getNode(ins.get(0));
		
		InvocationResult response = APPClient.instance.createEntry(absoluteUrl, inputNode);
		GlobalContext.zput("/event/result", response.getValue());
		GlobalContext.zput("/event/resultContentType", response.getContentType());
	}
	
	/**
	* Updates the first input entry at its edit link.
	* @throws Exception
	*/
	public void onUpdateEntryActivity() throws Exception
	{
		List<?> ins = (List<?>) GlobalContext.zget("/event/inputs");
		Node inputNode = DOMUtils.instance.getNode(ins.get(0));
		// The input must be a DOM Element, because the edit link is read from it. Its value is not
		// checked before the update.
		String editLink = APPClient.instance.getEditLink((Element)inputNode);
		
		InvocationResult response = APPClient.instance.updateEntry(editLink, inputNode);
		GlobalContext.zput("/event/result", response.getValue());
		GlobalContext.zput("/event/resultContentType", response.getContentType());
	}
	
	/**
	* Retrieves an entry from the 'url' attribute, or else from the edit link of the first input entry.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onRetrieveEntryActivity() throws Exception
	{
		if(logger.isLoggable(Level.FINER))
		{
			logger.log(Level.FINER, "ENTER_THIS", this);
		}

		String editLink = null;
		// The "#url" suffix reads one attribute directly, and it is null when that attribute is
		// absent.
		String url = (String)GlobalContext.zget("/event/attributes#url");
		
		// An explicit url attribute takes precedence over the edit link of the input entry.
		if(url != null)
		{
			editLink = URIUtils.generateAbsolutePath(url);
		}
		else
		{
			List<?> ins = (List<?>) GlobalContext.zget("/event/inputs");
			// The url attribute is missing, so an input entry is required to supply the link.
			if(ins == null || ins.size() <= 0)
			{
				throw new RuntimeException("No Atom entry data could be found in <input/>");
			}
			Node inputNode = DOMUtils.instance.getNode(ins.get(0));
			editLink = APPClient.instance.getEditLink((Element)inputNode);
		}

		// getEditLink can give null, for example when the entry has no edit link, so that case is
		// stopped here.
		if(editLink == null)
		{
			throw new RuntimeException("Can not find any url for retrieving entry.");
		}

		// Only RESTUtils.invokeByActivity handles the response. This method puts nothing into the
		// context itself.
		RESTUtils.invokeByActivity(Connection.Operation.GET, editLink, null, null);
	}
	
	/**
	* Deletes the first input entry at its edit link.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onDeleteEntryActivity() throws Exception
	{
		if(logger.isLoggable(Level.FINER))
		{
			logger.log(Level.FINER, "ENTER_THIS", this);
		}

		List<Object> ins = (List<Object>) GlobalContext.zget("/event/inputs");
		Node inputNode = DOMUtils.instance.getNode(ins.get(0));
		String editLink = APPClient.instance.getEditLink((Element)inputNode);
		// Both null and empty links are rejected before any request is sent.
		if(!"".equals(editLink) && editLink != null)
		{
			APPClient.instance.deleteEntry(editLink, inputNode);
			if(logger.isLoggable(Level.FINER))
			{
				logger.log(Level.FINER, "EXIT_URL", editLink);
			}
		}
		else
		{
			throw new RuntimeException("Invalid entry content: no edit link is found.");
		}
	}
}
