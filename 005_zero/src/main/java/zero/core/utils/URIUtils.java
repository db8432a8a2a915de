package zero.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import zero.core.context.GlobalContext;

public class URIUtils
{
	public static String getAbsoluteUri(String path)
	{
		return getAbsoluteUri(path, true);
	}
	
	public static String getAbsoluteUri(String path, Map<String,String> params)
	{
		// The path is left unprocessed because withQuery quotes it itself.
		String absPath = getAbsoluteUri(path, false);
		String queryString = constructQuery(params);
		URI u;
		try
		{
			u = withQuery(absPath, queryString, null);
		}
		catch(URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
		u.normalize();
		return u.toASCIIString();
	}
	
	public static String getAbsoluteUri(String path, Map<String,String> params,
			String fragment)
	{
		String absPath = getAbsoluteUri(path, false);
		String queryString = constructQuery(params);
		URI u;
		try
		{
			u = withQuery(absPath, queryString, fragment);
		}
		catch(URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
		u.normalize();
		return u.toASCIIString();
	}
	
	public static String getAbsoluteUri(String path, boolean process)
	{
		String prefix = (String) GlobalContext
				.zget("/config/externalUriPrefix", null);
		if (prefix == null)
		{
			prefix = GlobalContext.zget("/request/scheme") + "://"
					+ GlobalContext.zget("/request/serverName") + ":"
					+ GlobalContext.zget("/request/serverPort");
		}
		// The context root is appended even when the external prefix is used.
		prefix += GlobalContext.zget("/config/contextRoot");
		String newPath = null;
		// A path starting with "/" is taken relative to the context root.
		if (path.startsWith("/"))
		{
			// absolute
			newPath = path;
		}
		else
		{
			// relative
			String requestPath = (String) GlobalContext.zget("/request/path");
			// An empty request path is replaced by the context root.
			if (requestPath.length() == 0)
			{
				requestPath = (String) GlobalContext.zget("/config/contextRoot");
			}
			// The last segment of the request path is dropped. For example, request path
			// "/a/b.html" with path "c.html" gives "/a/c.html".
			requestPath = requestPath.substring(0,
					requestPath.lastIndexOf('/'));
			newPath = requestPath + "/" + path;
		}
		URI u;
		if (process)
		{
			try
			{
				// The four-argument URI constructor quotes illegal characters, and normalize
				// removes "." and ".." segments, so "/a/../c" becomes "/c".
				u = new URI(null, null, newPath, null);
			}
			catch(URISyntaxException e)
			{
				throw new RuntimeException(e);
			}
			u = u.normalize();
			newPath = u.toASCIIString();
		}
		return prefix + newPath;
	}
	
	/**
	 * true uses "/request/uri", which can carry the query string. false rebuilds the URI from the
	 * context root and "/request/path". The external prefix is not used in either case.
	 */
	public static String getRequestedUri(boolean includeQueryString)
	{
		String prefix = GlobalContext.zget("/request/scheme") + "://"
				+ GlobalContext.zget("/request/serverName") + ":"
				+ GlobalContext.zget("/request/serverPort");
		if (includeQueryString)
		{
			return prefix + GlobalContext.zget("/request/uri");
		}
		else
		{
			return prefix
					+ GlobalContext.zget("/config/contextRoot")
					+ GlobalContext.zget("/request/path");
		}
	}
	
	public static String getRequestedUri()
	{
		return getRequestedUri(false);
	}
	
	public static String getRelativeUri(String path)
	{
		return getRelativeUri(path, true);
	}
	public static String getRelativeUri(String path, Map<String,String> queryParams)
	{
		String relativePath = getRelativeUri(path, false);
		String queryString = constructQuery(queryParams);
		URI u;
		try
		{
			u = withQuery(relativePath, queryString, null);
		}
		catch(URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
		return u.toASCIIString();
	}
	
	public static String getRelativeUri(String path, Map<String,String> queryParams, String fragment)
	{
		String relativePath = getRelativeUri(path, false);
		String queryString = constructQuery(queryParams);
		URI u;
		try
		{
			u = withQuery(relativePath, queryString, fragment);
		}
		catch(URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
		return u.toASCIIString();
	}

	/**
	 * null returns null, and http or https URLs are returned unchanged.
	 */
	public static String getRelativeUri(String path, boolean encode)
	{
		if (path == null)
		{
			return null;
		}
		if (path.startsWith("http://") || path.startsWith("https://"))
		{
			return path;
		}
		String resultURI = null;
		if (path.startsWith("/"))
		{
			// start from context root
			String requestPath = (String) GlobalContext.zget("/request/path", null);
			boolean emptyPath = false;
			if (requestPath.length() == 0)
			{
				requestPath = (String) GlobalContext.zget("/config/contextRoot");
				emptyPath = true;
			}
			// generation is the number of slashes in the request path minus one. For "/a/b",
			// generation is 1, giving "../". Its trailing slash is cut, and "/x" is appended,
			// giving "../x".
			int generation = getSlashCount(requestPath) - 1;
			StringBuilder sb = getAncestorUri(generation);
			int len = sb.length();
			if (len > 0)
			{
				sb.setLength(len - 1);
			}
			if (GlobalContext.zcontains("/request/invalidUri") || emptyPath)
			{
				sb.append((Object) GlobalContext.zget("/config/contextRoot"));
			}
			sb.append(path);
			// With generation 0 nothing is prepended, so the leading "/" is dropped. For example,
			// "/a" with "/x" gives "x".
			if (generation == 0)
			{
				resultURI = sb.substring(1);
			}
			else
			{
				resultURI = sb.toString();
			}
		}
		else
		{
			// Otherwise one "../" is added per slash in "/event/pathInfo". For example, "/a/b"
			// with "c" gives "../../c". Without pathInfo, the path is returned as it is.
			String requestPathInfo = (String) GlobalContext.zget("/event/pathInfo", null);
			if (requestPathInfo == null)
			{
				resultURI = path;
			}
			else
			{
				int generation = getSlashCount(requestPathInfo);
				resultURI = getAncestorUri(generation) + path;
			}
		}
		if (encode)
		{
			URI u = null;
			try
			{
				// Quotes characters that are illegal in a path, and toASCIIString also escapes
				// non-ASCII characters.
				u = new URI(null, null, resultURI, null, null);
			}
			catch(URISyntaxException e)
			{
				throw new RuntimeException(e);
			}
			resultURI = u.toASCIIString();
		}
		return resultURI;
	}
	
	/**
	 * Pairs follow the map's iteration order, and URLEncoder turns spaces into "+". For example,
	 * {q: "a b"} gives "q=a+b". An empty map gives "", which leaves a bare "?" after the path.
	 */
	private static String constructQuery(Map<String,String> params)
	{
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String,String> entry : params.entrySet())
		{
			try
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append("&");
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")
						+ "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			catch(UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}

	private static URI withQuery(String path, String query, String fragment)
			throws URISyntaxException
	{
		// The query is appended after "?" without further quoting because it is already encoded.
		// The fragment constructor yields "#" plus the quoted fragment.
		String s = new URI(null, null, path, null).toASCIIString() + "?" + query;
		if (fragment != null)
		{
			s += new URI(null, null, null, null, fragment).toASCIIString();
		}
		return new URI(s);
	}

	/**
	 * Counts every '/'. For example, "/a/b" gives 2.
	 */
	private static int getSlashCount(String uri)
	{
		int cnt = 0;
		for (int idx = 0; (idx = uri.indexOf('/', idx)) != -1; idx += 1)
			cnt++;
		return cnt;
	}

	private static StringBuilder getAncestorUri(final int generation)
	{
		// Capacity is three characters per "../" step.
		StringBuilder buf = new StringBuilder(3 * generation);
		for (int i = 0; i < generation; ++i)
		{
			buf.append("../");
		}
		return buf;
	}
}
