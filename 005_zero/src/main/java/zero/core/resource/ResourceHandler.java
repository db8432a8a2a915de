package zero.core.resource;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/**
 * <P>
 * Handles a request to REST a resource. This class delegates the request to
 * another event handler for processing. Which event is fired depends on
 * whether the request is to operate on a single resource or on a collection of
 * resources. When the path alone cannot tell, the resolved resource handler is
 * examined.
 * </P>
 */
public class ResourceHandler
{
	/**
	 * Used both as the source class for log records and as the logger name.
	 */
	private static final String CLASS_NAME = ResourceHandler.class.getName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");

	/*
	 * GET
	 * ____________________________________________________________________________
	 */
	/**
	 * <P>
	 * Fire the 'list' event for a collection of resources, or the 'retrieve'
	 * event for a single resource.
	 * </P>
	 *
	 * @throws NoSuchMethodException
	 * @throws FileNotFoundException
	 */
	public void onGET() throws FileNotFoundException, NoSuchMethodException
	{
		// The event name passed here is used only when the path alone cannot decide. The handler
		// found for it then settles the choice between the two branches.
		if ( isCollectionResource("list") )
		{
			// OneDispatcher is passed on every branch, so each request fires exactly one of the
			// two events.
			EventEngine.fire("list", null, new OneDispatcher());
		}
		else
		{
			EventEngine.fire("retrieve", null, new OneDispatcher());
		}
	}

	/*
	 * POST
	 * ___________________________________________________________________________
	 */
	/**
	 * <P>
	 * Fire a non-specific event to create a resource when the request is for a
	 * collection of resources, or to post to a member when the request is for a
	 * single resource.
	 * </P>
	 *
	 * @throws NoSuchMethodException
	 * @throws FileNotFoundException
	 */
	public void onPOST() throws FileNotFoundException, NoSuchMethodException
	{
		if ( isCollectionResource("create") )
		{
			EventEngine.fire("create", null, new OneDispatcher());
		}
		else
		{
			EventEngine.fire("postMember", null, new OneDispatcher());
		}
	}

	/*
	 * PUT
	 * ____________________________________________________________________________
	 */
	/**
	 * <P>
	 * Fire the 'update' event when the request is for a single resource, or the
	 * 'putCollection' event if the request is for a collection of resources.
	 * </P>
	 *
	 * @throws NoSuchMethodException
	 * @throws FileNotFoundException
	 */
	public void onPUT() throws FileNotFoundException, NoSuchMethodException
	{
		if ( isCollectionResource("putCollection") )
		{
			EventEngine.fire("putCollection", null, new OneDispatcher());
		}
		else
		{
			EventEngine.fire("update", null, new OneDispatcher());
		}
	}

	/*
	 * DELETE
	 * _________________________________________________________________________
	 */
	/**
	 * <P>
	 * Fire the 'delete' event when the request is for a single resource, or the
	 * 'deleteCollection' event if the request is for a collection of resources.
	 * </P>
	 *
	 * @throws NoSuchMethodException
	 * @throws FileNotFoundException
	 */
	public void onDELETE() throws FileNotFoundException, NoSuchMethodException
	{
		if ( isCollectionResource("deleteCollection") )
		{
			EventEngine.fire("deleteCollection", null, new OneDispatcher());
		}
		else
		{
			EventEngine.fire("delete", null, new OneDispatcher());
		}
	}

	/**
	 * <P>
	 * Determine if the request is for a single resource, or a collection of
	 * resources. A path with a single segment, such as '/user', is a collection.
	 * A path with an even number of segments, such as '/user/123', is a single
	 * resource. Otherwise the collection event is dispatched to find its handler;
	 * if that handler carries path info, the request is for a single resource,
	 * otherwise it is for a collection.
	 * </P>
	 *
	 * @param collectionEvent
	 *            The event name used to look up the handler when the path alone
	 *            cannot decide.
	 * @return {@code true} if the request is for a collection of resources.
	 * @throws NoSuchMethodException
	 * @throws FileNotFoundException
	 *             If the request path ends with a slash, or no resource handler
	 *             can be found.
	 */
	boolean isCollectionResource(final String collectionEvent) throws FileNotFoundException, NoSuchMethodException
	{
		// The request path is assumed to start with "/resource/". The prefix is cut off by its
		// length and is not checked.
		String path = (String) GlobalContext.zget("/request/path");
		String resourcePath = path.substring("/resource/".length());
		// A trailing slash leaves an empty last segment, so neither rule can apply. The request is
		// rejected as not found instead.
		if ( resourcePath.endsWith("/") )
		{
			if ( _logger.isLoggable(Level.FINE) )
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isCollectionResource", "Invalid request; resource request cannot end with a slash.");
			throw new FileNotFoundException("Invalid request:  cannot end with a slash [" + path + "]");
		}

		// This counts the '/' characters in what is left of the path, not the text between them.
		// For example, "a/b/c" gives 2.
		int segmentCount = 0;
		int index = -1;
		while ( (index = resourcePath.indexOf('/', index + 1)) != -1 )
		{
			++segmentCount;
		}

		// The anonymous dispatcher can only capture effectively final locals, so it reports its
		// decision through this map.
		final Map<String, Object> d = new HashMap<>();
		boolean isCollection;
		// The path decides on its own for exactly one slash, which is a collection, and for any
		// even count, zero included, which is a single member. Only odd counts of 3 or more go on
		// to ask a handler.
		if ( segmentCount == 1 )
			isCollection = true;
		else if ( segmentCount % 2 == 0 )
			isCollection = false;
		else
		{
			// The event is fired only to reach the handler lookup. The dispatcher below returns no
			// handlers, so the handler script is never run.
			EventEngine.fire(collectionEvent, null, new EventDispatcher()
			{

				@Override
				public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ?> eventData) throws FileNotFoundException, NoSuchMethodException
				{
					HandlerData firstHandler;
					// Handlers configured for the event come first. Only when none are configured
					// is a dynamic lookup made, and an empty result there means not found.
					if ( !configuredHandlers.isEmpty() )
						firstHandler = configuredHandlers.get(0);
					else
					{
						List<HandlerData> handlerData = getResolvedHandlers(eventData);
						if ( handlerData.isEmpty() )
							throw new FileNotFoundException("No resource handler found.");
						firstHandler = handlerData.get(0);
					}
					// A handler with no instance data is treated as a collection. Otherwise it is
					// a single resource only if the resolver attached path info.
					if ( firstHandler.handlerInfo.instanceData == null )
						d.put("isCollection", true);
					else
						d.put("isCollection", !firstHandler.handlerInfo.instanceData.containsKey("pathInfo"));

					// Only the decision is needed; no handler is invoked.
					return Collections.emptyList();
				}
			});
			isCollection = (Boolean) (d.get("isCollection"));
		}

		return isCollection;
	}
}
