package AltaVia;

import java.util.Map;

/**
 * The settings the remoting server runs with; names are matched in any case.
 */
final class ServerOptions extends ConnectionSettings
{
	/** The bytes a session's row buffer starts with. */
	static final String WRITE_BUFFER_SIZE = "WriteBufferSize";

	ServerOptions(Map<?, ?> values)
	{
		super(values);
	}

	int getInt(String name, int defaultValue) throws MetadataException
	{
		return StringUtils.toInt(getProperty(name), defaultValue);
	}
}
