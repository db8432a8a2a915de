package zero.core.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.util.FirstElementArrayList;

/**
 * <p>
 * Resolve a potential handler for the REST request by examining the resource
 * path.
 * </p>
 */
public class ResourceResolver
{
	/**
	 * Used both as the source class for log records and as the logger name.
	 */
	private static final String CLASS_NAME = ResourceResolver.class.getName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");

	/**
	 * <P>
	 * Determine which resource script is appropriate to handle the request.
	 * </P>
	 *
	 * <P>
	 * The path alternates collection names and member ids. Starting with the
	 * deepest collection in the path and moving to the root, a script
	 * {@code app/resources/<collection>} is looked up; the first one whose
	 * nesting is valid becomes the handler. For each collection up to and
	 * including the handler's, the following member id is posted as the request
	 * parameter {@code <collection>Id}. Any segments after the handler's member
	 * id are passed to the handler as {@code pathInfo}.
	 * </p>
	 */
	public void onResolveHandlers() throws FileNotFoundException
	{
		String path = (String) GlobalContext.zget("/request/path");
		String resourcePath = path.substring("/resource/".length());
		// A trailing slash leaves an empty last segment. The method returns without adding a
		// handler, which callers see as "not found".
		if ( resourcePath.endsWith("/") )
		{
			if ( _logger.isLoggable(Level.FINE) )
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "Invalid request; resource request cannot end with a slash.");
			return;
		}

		StringBuffer resourceNesting = new StringBuffer("");
		File resourceScript = null; // Return value, a handler script.
		String collectionName = null;
		File trialResourceScript = null; // The name of an existing resource file being checked to see if it is a handler.

		List<String> extensions = (List<String>) GlobalContext.zget("/config/resources/defaultExtensions");

		// Collection names sit at odd indices and member ids at even ones. For example, splitting
		// "/user/123/emails" gives ["", "user", "123", "emails"].
		String[] pathSegments = resourcePath.split("/");
		int pathSegmentsLength = pathSegments.length;
		int resourceIdx;

		// Index of the last collection name; collection names are at odd indices.
		int startIdx = (pathSegmentsLength & 1) == 0 ? pathSegmentsLength - 1 : pathSegmentsLength - 2;

		resourceIdx = 0;
		// The name of the collection the resource is from.
		String targetResource = null;
		// The member id following {@code targetResource}, or null if there is none.
		String targetMemberId = null;
		// The portion of the resource path that is left to be consumed.
		String targetPath = resourcePath;
		// An extra path that can be made available to a handler.
		StringBuilder pathInfo = new StringBuilder(10);
		// Member id of a parent collection.
		String memberId = null;

		List<Map<String, String>> collectionInfo = new ArrayList<>();

		// The search walks from the deepest collection toward the root. The first script whose
		// nesting is valid wins, and shallower scripts are not examined.
		for (int i = startIdx; i > 0; i -= 2)
		{
			targetResource = pathSegments[i];
			targetPath = targetPath.substring(0, targetPath.lastIndexOf(targetResource));

			trialResourceScript = VDirectory.getVFile("app/resources/" + targetResource, extensions);
			if ( trialResourceScript != null )
			{
				// Nesting of the collections from the first one up to index i.
				StringBuilder sb = new StringBuilder("");
				// This builds the nesting from the root up to index i. For ["", "user", "1",
				// "emails"] and i = 3, it gives "user/emails".
				for (int j = 1; j <= i; j += 2)
				{
					if ( j > 1 )
						sb.append("/");
					sb.append(pathSegments[j]);
				}
				if ( isValidResourceNesting(trialResourceScript, targetResource, sb.toString()) )
				{
					resourceIdx = i;
					resourceNesting.append(targetResource);
					resourceScript = trialResourceScript;
					if ( _logger.isLoggable(Level.FINE) )
						LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "Found resource script {0}", new Object[] { resourceScript });
					// A collection at the end of the path has no member id after it, so no Id
					// parameter is posted for it.
					if ( i + 1 <= pathSegmentsLength - 1 )
					{
						targetMemberId = pathSegments[i + 1];
						addRequestParam(targetResource + "Id", targetMemberId);
					}
					// Everything past the handler's member id becomes pathInfo. For example,
					// ".../emails/2/x/y" gives "/x/y". ResourceHandler reads its presence as
					// "single resource".
					for (int j = i + 2; j < pathSegmentsLength; j++)
					{
						pathInfo.append("/").append(pathSegments[j]);
					}
					break;
				}
			}
		}

		// The target entry is added even when no script was found. In that case both of its values
		// may be null.
		Map<String, String> collection = new HashMap<>();
		collection.put("collection", targetResource);
		collection.put("memberId", targetMemberId);
		collectionInfo.add(collection);

		// Record the parent collections of the target resource: build the nesting
		// prefix and post each parent member id as a request parameter.
		int nestingIdx = 0;
		// This runs only over segments before the handler's collection. If no script was found,
		// resourceIdx is still 0 and the loop does nothing.
		for (int i = 1; i < resourceIdx; i++)
		{
			if ( (i & 1) != 0 ) // odd indices are collection names
			{
				collectionName = pathSegments[i];
				StringBuilder nestedCollection = new StringBuilder(25);
				nestedCollection.append(collectionName).append("/");
				// Each parent is inserted before the target name. For "user/1/emails/2/tags" with
				// the handler at "tags", the nesting grows into "user/emails/tags".
				resourceNesting.insert(nestingIdx, nestedCollection);
				nestingIdx += nestedCollection.length();
			}
			if ( (i & 1) == 0 ) // even indices are member ids
			{
				memberId = pathSegments[i];
				collection = new HashMap<>();
				collection.put("collection", collectionName);
				collection.put("memberId", memberId);
				// Inserting at position 1 keeps the target first and puts parents in order from
				// deepest to root. For the example above, the order is tags, emails, user.
				collectionInfo.add(1, collection); // Parents follow the target resource entry.

				addRequestParam(collectionName + "Id", memberId);

			}
		}

		// The nesting is checked again with the full parent prefix built above, using the same
		// rule as inside the loop.
		if ( resourceScript != null && isValidResourceNesting(resourceScript, targetResource, resourceNesting.toString()) == true )
		{
			HandlerInfo handlerInfo = new HandlerInfo();
			handlerInfo.instanceData = new HashMap<>(1);
			handlerInfo.instanceData.put("collectionInfo", collectionInfo);
			handlerInfo.handler = resourceScript.getPath();
			if ( pathInfo.length() != 0 )
			{
				if ( handlerInfo.instanceData == null )
					handlerInfo.instanceData = new HashMap<>(1);
				handlerInfo.instanceData.put("pathInfo", pathInfo.toString());
			}

			HandlerData handlerData = new HandlerData(handlerInfo);
			// The handler is appended to the shared resolved-handlers list rather than returned.
			// It is read back through getResolvedHandlers.
			List<HandlerData> handlerDatas = (List<HandlerData>) GlobalContext.zget("/event/resolvedHandlers");
			handlerDatas.add(handlerData);

			if ( _logger.isLoggable(Level.FINE) )
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "Handler found:  {0}", new Object[] { handlerData });
		}
		else
		{
			if ( _logger.isLoggable(Level.FINE) )
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "No resource handler found for {0}", new Object[] { path });
		}
	}

	private void addRequestParam(String name, String value)
	{
		// Each parameter is created once as a FirstElementArrayList. Later posts under the same
		// name add further values to it.
		if ( !GlobalContext.zcontains("/request/params/" + name) )
		{
			GlobalContext.zput("/request/params/" + name, new FirstElementArrayList());
		}
		GlobalContext.zpost("/request/params/" + name + "#*", value);
	}

	/**
	 * Check if a resource nesting is valid. If a bonding file
	 * {@code <collectionName>.bnd} exists next to the resource script, the nesting
	 * must be listed in it; otherwise the nesting must equal the collection name.
	 *
	 * @param resourceScript
	 *            The resource script; the bonding file is looked up in its
	 *            directory.
	 * @param collectionName
	 *            The collection name of the resource script.
	 * @param resourceNesting
	 *            The nesting of collections to check, such as
	 *            {@code user/emails}.
	 */
	private boolean isValidResourceNesting(File resourceScript, String collectionName, String resourceNesting)
	{
		// The bonding file lives in the same directory as the script and is named after the
		// collection, for example "emails.bnd".
		File bondingFile = new File(resourceScript.getParentFile(), collectionName + ".bnd");
		if ( bondingFile != null && bondingFile.exists() )
		{
			BufferedReader reader = null;
			boolean isValidByFile = false;
			try
			{
				reader = new BufferedReader(new FileReader(bondingFile));
				String line;
				// The whole file is read even after a match. Every later line must still pass the
				// format checks or an exception is thrown.
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					// Blank lines and lines starting with '#' are skipped.
					if ( line.length() == 0 || line.startsWith("#") )
						continue;
					if ( line.equals(resourceNesting) )
					{
						isValidByFile = true;
					}
					else if ( line.startsWith("/") )
					{
						throw new RuntimeException(
								"Entries in " + bondingFile.getAbsolutePath() + " cannot start with a slash:  Error " + line);
					}
					else if ( line.equals(collectionName) == false && line.endsWith("/" + collectionName) == false )
					{
						throw new RuntimeException(
								"Entries in " + bondingFile.getAbsolutePath() + " must end with the collection name '" + collectionName + "':  Error " + line);
					}
				}
			}
			catch (IOException x)
			{
			}
			finally
			{
				if ( reader != null )
				{
					try
					{
						reader.close();
					}
					catch (IOException x)
					{
					}
				}
			}
			if ( _logger.isLoggable(Level.FINE) )
			{
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidResourceNesting", "Found resource handler ({0}); bonding file found ({1}); is nesting {2} valid? {3}",
						new Object[] { resourceScript, bondingFile, resourceNesting, isValidByFile });
			}
			return isValidByFile;
		}
		else
		{
			// With no bonding file, only a top-level collection is valid. For example, nesting
			// "emails" matches, but "user/emails" does not.
			boolean isValidByConvention = collectionName.equals(resourceNesting);
			if ( _logger.isLoggable(Level.FINE) )
			{
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidResourceNesting", "Found resource handler ({0}); bonding file not found ({1}); is nesting {2} valid by convention?  {3}",
						new Object[] { resourceScript, bondingFile, resourceNesting, isValidByConvention });
			}
			return isValidByConvention;
		}
	}
}
