package AltaVia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The HTTP request a script serves, as the host hands it in: method, URL and the folder the scripts are
 * served from, the user the host signed in (empty when anonymous) and that user's roles; and its response.
 */
public class RequestSegment
{
	/** The request line: "/api/orders.rsb?@authtoken=abc" under the base path "/api". */
	public static class Request
	{
		private final String method;
		private final String uri;
		private final String basePath;
		private final Hashtable<String, String> parameters;

		Request(String method, String uri, String basePath)
		{
			this.method = method;
			this.uri = uri;
			this.basePath = basePath;
			int q = uri.indexOf('?');
			parameters = Checks.parseQuery(q < 0 ? "" : uri.substring(q + 1));
		}

		public String getMethod()
		{
			return method;
		}

		/** The URL as requested, query included. */
		public String getRequestUri()
		{
			return uri;
		}

		public String getParameter(String name)
		{
			return parameters.get(name);
		}

		/** The value of a path segment "name=value", or null. */
		public String getPathParameter(String name)
		{
			for (String segment : getFullPath().split("/"))
				if (segment.startsWith(name + "="))
					return segment.substring(name.length() + 1);
			return null;
		}

		/** The path, without the query. */
		public String getFullPath()
		{
			int q = uri.indexOf('?');
			return q < 0 ? uri : uri.substring(0, q);
		}

		public String getBasePath()
		{
			return basePath;
		}

		/** The path below the base path. */
		public String getPath()
		{
			return getFullPath().startsWith(basePath) ? getFullPath().substring(basePath.length()) : getFullPath();
		}
	}

	/** The status the script sets, which the host sends. */
	public static class Response
	{
		public int status = 200;
		public String description = "OK";

		public void sendStatus(int status, String description)
		{
			this.status = status;
			this.description = description;
		}
	}

	private final Request request;
	private final Response response = new Response();
	private final String userName;
	private final Set<String> roles;

	public RequestSegment(String method, String uri, String basePath, String userName, String... roles)
	{
		this.request = new Request(method, uri, basePath);
		this.userName = userName == null ? "" : userName;
		this.roles = new HashSet<String>(Arrays.asList(roles));
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public String getUserName()
	{
		return userName;
	}

	public boolean isUserInRole(String role)
	{
		return roles.contains(role);
	}
}
