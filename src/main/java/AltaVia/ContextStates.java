package AltaVia;

/** The state a script run carries: the caller's auth token, the home folder, the reader that runs and the schema set by rsb:setc. */
public class ContextStates
{
	public String authToken;
	public String homePath = "";
	public DataReader reader;
	public String schema = "";

	public static ContextStates copy(ContextStates state)
	{
		ContextStates copy = new ContextStates();
		copy.authToken = state.authToken;
		copy.homePath = state.homePath;
		copy.reader = state.reader;
		copy.schema = state.schema;
		return copy;
	}
}
