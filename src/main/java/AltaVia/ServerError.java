package AltaVia;

/**
 * An error the remoting server sends a client: the MySQL error code, the SQLSTATE and the message.
 */
final class ServerError
{
	/** MySQL's ER_UNKNOWN_ERROR. */
	static final ServerError GENERAL_ERROR = new ServerError(1105, "HY000", "Unknown error");

	final int code;
	final String sqlState;
	final String message;

	ServerError(int code, String sqlState, String message)
	{
		this.code = code;
		this.sqlState = sqlState;
		this.message = message;
	}

	ServerError withMessage(String message)
	{
		return new ServerError(code, sqlState, message);
	}
}
