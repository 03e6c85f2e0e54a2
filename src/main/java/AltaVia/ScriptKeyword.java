package AltaVia;

/**
 * A keyword that takes one value, written as its text (literal) or as its attribute (argument), and sets the
 * schema of the run to what getSchemaName makes of it.
 */
public abstract class ScriptKeyword implements ExecutableStatement
{
	protected final ScriptElement element;
	/** The text inside the tag; null when it has none. */
	protected String literal;
	/** The tag's attribute; null when it has none. */
	protected ScriptAttribute argument;

	protected ScriptKeyword(ScriptElement element) throws ScriptException
	{
		this.element = element;
		String text = element.getText().trim();
		literal = text.length() == 0 ? null : text;
		if (element.attributes.size() > 0)
			argument = (ScriptAttribute) element.attributes.get(0);
	}

	public abstract String getName();

	protected abstract String getSchemaName(ScriptParser parser) throws MetadataException;

	@Override
	public void process(RequestContext context) throws MetadataException
	{
		context.state.schema = getSchemaName(element.document);
	}
}
