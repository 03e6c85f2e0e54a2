package AltaVia;

/**
 * Receives what the X12 tokenizer (ParserStateMachine) reads: the envelope records, the segments and
 * their elements, the schema lookup for each transaction set, and the errors.
 */
interface EventSink
{
	void onInterchangeStart(EdiRecord r);

	void onInterchangeEnd(EdiRecord r);

	void onGroupStart(EdiRecord r);

	void onGroupEnd(EdiRecord r);

	void onTransactionStart(EdiRecord r);

	void onTransactionEnd(EdiRecord r);

	void onSegmentStart(String segment);

	void onSegmentEnd();

	void onElement(EdiRecord r);

	void onDocumentStart(String documentName);

	void onDocumentEnd(EdiRecord r);

	/** Finds the schema of the transaction set and hands it to the tokenizer (setSchema). */
	void selectSchema(FormatHandler handler, String transactionSet);

	void reportError(int code, String description);

	void reportErrorDetail(int errorId, String desc, int segmentIndex, String segmentTag, String eName, String eRef, String data, int tIndex,
			int span, int offset);
}
