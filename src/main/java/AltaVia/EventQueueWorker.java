/*
 * Drains a shared list of ScriptEvents on a worker thread and runs each one through the
 * connection's script runner. Events are taken from the head of the list under the list's monitor
 * and dispatched outside it. Failed events become error-handler events appended to the same list.
 */
package AltaVia;

import java.util.ArrayList;

class EventQueueWorker
  implements Runnable
{
  private ScriptHost m_connection = null;
  private ArrayList<ScriptEvent> m_eventQueue = null;
  /**
   * Volatile, so a value set from another thread is seen at the next loop check.
   */
  public volatile boolean cancelled = false;
  
  public EventQueueWorker(ScriptHost connection, ArrayList<ScriptEvent> eventQueue)
  {
    m_connection = connection;
    m_eventQueue = eventQueue;
  }
  
  @Override
  public void run()
  {
    // stops after 20 consecutive waits on an empty queue
    int num_iterations = 0;
    while ((!cancelled) && (num_iterations < 20))
	{
      ScriptEvent event = null;
      // Sleep turns never increment num_iterations, so the worker waits for a session until it is
      // cancelled or interrupted.
      if ((m_connection.getSession() == null) || (!FeatureSwitch.isOn(55)))
	  {
        try
		{
          Thread.sleep(500L);
        } 
		catch (Exception ex)
		{
			ErrorLog.log(ex);
			break;
        }
      } 
	  else
	  {
        synchronized (m_eventQueue)
		{
          if (m_eventQueue.size() > 0)
		  {
            event = m_eventQueue.get(0);
            m_eventQueue.remove(0);
          } 
		  else
		  {
            num_iterations++;
            Monitor.waitFor(m_eventQueue, 100);
          }
          Monitor.notifyWaiters(m_eventQueue);
        }
        // Dispatching outside the lock lets producers add events while one runs. Any dispatched
        // event resets the idle count.
        if (event != null)
		{
          num_iterations = 0;
          dispatchEvent(event);
        }
      }
    }
  }
  
  public void dispatchEvent(ScriptEvent event)
  {
    try
	{
      m_connection.getRunner(null, null, null, event.target, 8).runEvent(event.name, event.payload == null ? null : new ScriptValue(event.payload), event.flags, event.oldPayload == null ? null : new ScriptValue(event.oldPayload), event.extraPayload == null ? null : new ScriptValue(event.extraPayload));
    } 
	catch (Throwable e)
	{
      // The name comparison ignores case. Skipping the handler's own failures keeps a failing
      // handler from queuing itself again.
      if ((!StringUtils.isNullOrEmpty(ScriptHost.errorHandlerScript)) && (!event.name.toLowerCase().equals(ScriptHost.errorHandlerScript.toLowerCase())))
	  {
        ScriptMap errorPayload = new ScriptMap();
        errorPayload.put("message", "Exception caused when trying to execute the event " + event.name + ".\n" + RollingFileLogger.stackTraceToString(e));
        errorPayload.put("script", event.name);
        errorPayload.put("type", "error");
        errorPayload.put("timestamp", TimeUtil.now());
        ScriptEvent errorRec = new ScriptEvent(ScriptHost.errorHandlerScript, errorPayload, null, null, null);
        synchronized (m_eventQueue)
		{
          m_eventQueue.add(errorRec);
          Monitor.notifyWaiters(m_eventQueue);
        }
      }
      else
        ErrorLog.log(e);
    }
  }
}
