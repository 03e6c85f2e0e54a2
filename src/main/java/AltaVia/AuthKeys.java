package AltaVia;

/** The names rsb:restrict reads from the request and passes to the authentication and authorization operations. */
public final class AuthKeys
{
	/** The URL query parameters that may carry the caller's token. */
	public static final String TOKEN_PARAM = "@authtoken";
	public static final String LOGIN_PARAM = "@login";
	public static final String PASSWORD_PARAM = "@password";

	public static final String TOKEN = "authtoken";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String AUTH_SCHEME = "authscheme";
	public static final String IS_URL_TOKEN = "isurltoken";
	public static final String PATH = "path";
	public static final String HTTP_METHOD = "httpmethod";
	public static final String REQUEST_PATH = "requestpath";
	public static final String RESOURCE_PATH = "resourcepath";
	public static final String REQUIRED_USER = "requireduser";
	public static final String REQUIRED_ROLE = "requiredrole";
	public static final String IS_DOMAIN = "isdomain";

	/** The result attributes: "true" when let in, and data and info to pass on. */
	public static final String ALLOWED = "allowed";
	public static final String DATA = "data";
	public static final String INFO = "info";

	private AuthKeys()
	{
	}
}
