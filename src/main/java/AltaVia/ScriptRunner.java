package AltaVia;

/** Runs the script that handles one event; the ScriptHost gives it. */
public interface ScriptRunner
{
	void runEvent(String name, ScriptValue payload, Object flags, ScriptValue oldPayload, ScriptValue extraPayload) throws Exception;
}
