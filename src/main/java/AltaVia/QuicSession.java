package AltaVia;

import java.security.GeneralSecurityException;

/**
 * The packet protection state of one QUIC connection endpoint. The TLS 1.3 handshake hands in its client and
 * server handshake traffic secrets; the Handshake packet keys are derived from them.
 */
class QuicSession {
	private final boolean client;
	private final long version;
	private final byte[] clientHandshakeSecret;
	private final byte[] serverHandshakeSecret;
	private QuicKeys handshakeReadKeys;
	private QuicKeys handshakeWriteKeys;

	public QuicSession(boolean client, long version, byte[] clientHandshakeSecret, byte[] serverHandshakeSecret)
			throws GeneralSecurityException {
		this.client = client;
		this.version = version;
		this.clientHandshakeSecret = clientHandshakeSecret;
		this.serverHandshakeSecret = serverHandshakeSecret;
		computeHandshakeKeys();
	}

	/** Derives the Handshake keys once: an endpoint writes with its own secret and reads with the peer's */
	public void computeHandshakeKeys() throws GeneralSecurityException {
		if (handshakeWriteKeys != null)
			return;
		QuicKeys clientKeys = new QuicKeys(clientHandshakeSecret, version);
		QuicKeys serverKeys = new QuicKeys(serverHandshakeSecret, version);
		handshakeWriteKeys = client ? clientKeys : serverKeys;
		handshakeReadKeys = client ? serverKeys : clientKeys;
	}

	public QuicKeys getHandshakeReadKeys() {
		return handshakeReadKeys;
	}

	public QuicKeys getHandshakeWriteKeys() {
		return handshakeWriteKeys;
	}
}
