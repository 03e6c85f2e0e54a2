package AltaVia;

/** Base of the LDAP attribute values: a bean whose text is in the charset it names (ISO8859_1, the LDAP v2 one, unless a subclass says otherwise). */
public class BaseAttribute extends BaseNode
{
	public String getCharset()
	{
		return "ISO8859_1";
	}
}
