package AltaVia;

/**
 * The operations rsb:restrict asks when its own user, role and token checks refuse: script paths that the
 * host sets; empty, an operation is not asked.
 */
public final class AuthOperations
{
	/** Authenticates the caller from the user and password or token; its row has "allowed" and "user". */
	public static String AUTHENTICATE = "";
	/** Decides whether the user may run the script; its row has "allowed". */
	public static String AUTHORIZE = "";

	private AuthOperations()
	{
	}
}
