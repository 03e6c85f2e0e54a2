package AltaVia;

import java.util.ArrayList;

class EventQueueWorker implements Runnable 
{

	private ScriptConnection connection;
	private ArrayList<QueuedEvent> pendingEvents = null;
	public boolean cancelled = false;

	public EventQueueWorker(ScriptConnection connX, ArrayList<QueuedEvent> events) 
	{
		connection = connX;
		pendingEvents = events;
	}

	@Override
	public void run() 
	{
		int iCount = 0;
		QueuedEvent singleEvent = null;
		while (!cancelled && (iCount < 20)) 
		{
			if ((connection.getSession() == null) || (!FeatureFlags.isEnabled(55))) 
			{
				try 
				{
					Thread.sleep(500);
					continue;
				} 
				catch (Exception ex) 
				{
					ErrorReporter.report(ex);
					break;
				}
			}

			singleEvent = null;
			synchronized (pendingEvents) 
			{
				if (pendingEvents.size() > 0) 
				{
					singleEvent = pendingEvents.get(0);
					pendingEvents.remove(0);
				} 
				else 
				{
					iCount += 1;
					Monitors.waitOn(pendingEvents, 100);
				}
				Monitors.notifyWaiters(pendingEvents);
			}

			if (singleEvent == null) 
			{
				continue;
			}

			iCount = 0;
			this.dispatchEvent(singleEvent);
		}
	}

	public void dispatchEvent(QueuedEvent event) 
	{
		try 
		{
			this.connection.createExecutor(null, null, null, event.scope, 8)
					.executeEvent(event.eventName,
					(event.data == null) ? null : new ScriptValue(event.data),
					event.target,
					(event.previousData == null) ? null : new ScriptValue(event.previousData),
					(event.extraData == null) ? null : new ScriptValue(event.extraData));
		} 
		catch (Throwable tex) 
		{
			if (!StringUtils.isNullOrEmpty(ScriptConnection.errorHandlerEvent)
					&& (!event.eventName.toLowerCase().equals(ScriptConnection.errorHandlerEvent.toLowerCase()))) 
			{
				ScriptObject dj = new ScriptObject();
				dj.put("message",
						"Exception caused when trying to execute the event "
								+ event.eventName + ".\n" + ErrorFormatter.describe(tex));
				dj.put("script", event.eventName);
				dj.put("type", "error");
				dj.put("timestamp", TimeUtil.currentTimestamp());

				QueuedEvent e2 = new QueuedEvent(ScriptConnection.errorHandlerEvent, dj, null, null, null);
				synchronized (this.pendingEvents) 
				{
					this.pendingEvents.add(e2);
					Monitors.notifyWaiters(pendingEvents);
				}
			}
		}
	}
}
