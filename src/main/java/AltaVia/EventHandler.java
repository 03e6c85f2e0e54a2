/*
 * Callback that receives an event type name and its data array.
 */
package AltaVia;

public interface EventHandler {
	
	void handleEvent(String eventType, Object[] eventData);

}
