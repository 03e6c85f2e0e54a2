package AltaVia;

/** rsb:push: hands the item (the output item unless item="..." names one) to the context's row handler. */
public class PushKeyword implements ExecutableStatement
{
	private final ScriptElement element;

	public PushKeyword(ScriptElement element)
	{
		this.element = element;
	}

	@Override
	public void process(RequestContext context) throws MetadataException
	{
		String item = null;
		for (Object a : element.attributes)
			if (((ScriptAttribute) a).getName().equals("item"))
				item = ((ScriptAttribute) a).getValue();
		context.getRowHandler().handle(context, item == null ? context.getOutputRow() : context.getItem(item));
	}
}
