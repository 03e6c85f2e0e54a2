/*
 * Receives the parse events of an X12 parser: the start and end of interchanges, groups,
 * transactions, segments and elements, plus plain errors, detailed errors and messages. Each
 * method returns void, so a listener only observes.
 */
package AltaVia;

/**
 * A callback interface which notifies when X12 events occur.
 * 
 */
public interface X12EventListener
{
	void elementEvent(String name, String true_name, int index, String data);

	void interchangeEvent(String senderCode, String sender_code_qualifier, String receiverCode);

	void endOfData();

	void elementEndEvent(String name, String true_name, int index, String data);

	void errorEvent(int errorCode, String data);

	void messageEvent(String sender, String text);

	void groupEvent(String trnsType, String txSetName, String gr, String ApYN);

	void groupEndEvent(String senderCode, String sender_code_qualifier, String receiverCode);

	void transactionEvent(String gcn, String eventName, String gsn);

	void segmentEvent(String name);

	void transactionEndEvent(String trnsType, String second, String third, String ApYN);

	/**
	 * Unlike the detail callback X12Parser passes to its debug sink, this carries no span or
	 * offset.
	 */
	void errorDetailEvent(int err, String type, int segmentIndex, String segmentTag, String eName, String eRef, String data, int tIndex);
}
