package AltaVia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * How an LDAP client turns binary attribute values into text: whether objectGUID and objectSid values
 * become their text forms, and the protocol version, whose charset encodes text (UTF-8 from LDAP v3,
 * ISO-8859-1 before).
 */
public class AttributeFormatter
{
	private final int version;
	private final boolean convertGuids;
	private final boolean convertSids;

	public AttributeFormatter(int version, boolean convertGuids, boolean convertSids)
	{
		this.version = version;
		this.convertGuids = convertGuids;
		this.convertSids = convertSids;
	}

	public int getVersion()
	{
		return this.version;
	}

	public boolean convertsGuids()
	{
		return this.convertGuids;
	}

	public boolean convertsSids()
	{
		return this.convertSids;
	}

	/** The text in the charset of the protocol version. */
	public byte[] encode(String text)
	{
		Charset charset = this.version >= 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		return text.getBytes(charset);
	}
}
