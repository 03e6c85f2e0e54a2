package AltaVia;

import java.util.LinkedHashMap;
import java.util.Map;

/** Where an HTTP request goes, and its headers. */
public class RequestProperties
{
	public final String url;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public RequestProperties(String url)
	{
		this.url = url;
	}

	/** The headers as "Name: value" lines. */
	public String getHeaderText()
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> h : headers.entrySet())
			text.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		return text.toString();
	}
}
