package AltaVia;

/**
 * The events of an AS4Client, for its owner: the answer's headers, its attachments, and the ebMS message units it
 * holds (a user message is type 0, a signal such as a receipt or an error type 1). Each has a default that does nothing.
 */
public interface AS4EventListener
{
	default void fireHeader(String name, String value) {}

	/** An attachment of the answer: its Content-ID, the file it was saved to (null: kept in memory), its MIME headers, its file name. */
	default void fireAttachment(String contentId, String path, String headers, String fileName) {}

	default void fireAttachmentData(String contentId, String path, String contentType, byte[] data) {}

	default void fireMessageStart(int messageType, String messageId) {}

	/** The XML of the message unit. */
	default void fireMessageData(int messageType, String xml) {}

	default void fireMessageEnd(int messageType) {}

	/** An ebMS error (its code, "EBMS:0004" is 4) or a SOAP fault (-1). */
	default void fireError(int code, String description) {}

	default void fireParameter(String name, String value) {}

	/**
	 * A part a receipt vouches for: the message it answers, the part's URI ("cid:..."), the digest method and value,
	 * the receipt's own message id, and whether the reference is non-repudiation information.
	 */
	default void fireReference(String refToMessageId, String uri, String digestMethod, String digestValue, String receiptId, boolean nonRepudiation) {}

	default void fireFlags(int flags) {}

	default void fireMessageInfo(int messageType, long timestamp, int flags, byte[] messageId) {}

	default void fireParameters(String link, String[] names, String type, boolean[] flags) {}
}
