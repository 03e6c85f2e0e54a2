package AltaVia;

/**
 * Hears the errors of the remoting server's sessions.
 */
interface ServerListener
{
	void onError(int code, String sessionId, String message);
}
