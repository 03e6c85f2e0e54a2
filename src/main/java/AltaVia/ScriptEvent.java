package AltaVia;

/** A script event waiting in the queue: its name, payloads, the target whose script runs it, and its flags. */
public class ScriptEvent
{
	public final String name;
	public final Object payload;
	public final Object oldPayload;
	public final Object extraPayload;
	public final Object target;
	public Object flags;

	public ScriptEvent(String name, Object payload, Object oldPayload, Object extraPayload, Object target)
	{
		this.name = name;
		this.payload = payload;
		this.oldPayload = oldPayload;
		this.extraPayload = extraPayload;
		this.target = target;
	}
}
