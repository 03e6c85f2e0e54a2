/*
 * Encodes a server error in the session's protocol and charset, then writes the whole packet to
 * the session's output in one call to send.
 */
package AltaVia;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * An error packet sent to the client of a session.
 */
final class ErrorResponse
{
	private final ServerSession session;
	private final ServerError error;

	ErrorResponse(ServerSession session, ServerError error)
	{
		this.session = session;
		this.error = error;
	}

	void send()
	{
		byte[] packet = RowEncoder.encodeError(session.getProtocol(), error, session.getCharset());
		try
		{
			session.getOutput().write(packet, 0, packet.length);
		}
		catch (IOException e)
		{
			// A write failure is rethrown unchecked, so send declares no checked exception.
			throw new UncheckedIOException(e);
		}
	}
}
