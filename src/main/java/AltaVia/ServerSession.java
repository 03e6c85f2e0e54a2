/*
 * Bundles one client connection of the remoting server: its id, socket, text charset and a
 * protocol state made new for each session, which callers reach through the getters.
 */
package AltaVia;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * A client's connection to the remoting server: the socket, the charset of its text and its protocol state.
 */
class ServerSession
{
	private final RemotingServer server;
	private final String sessionId;
	private final Socket socket;
	private final Charset charset;
	private final WireProtocol protocol = new WireProtocol();

	ServerSession(RemotingServer server, String sessionId, Socket socket, Charset charset)
	{
		this.server = server;
		this.sessionId = sessionId;
		this.socket = socket;
		this.charset = charset;
	}

	RemotingServer getServer()
	{
		return server;
	}

	String getSessionId()
	{
		return sessionId;
	}

	Charset getCharset()
	{
		return charset;
	}

	WireProtocol getProtocol()
	{
		return protocol;
	}

	OutputStream getOutput() throws IOException
	{
		return socket.getOutputStream();
	}

	boolean isOpen()
	{
		// Output shutdown counts as closed too, since a half-closed socket still reports isClosed
		// as false but can no longer take writes.
		return !socket.isClosed() && !socket.isOutputShutdown();
	}
}
