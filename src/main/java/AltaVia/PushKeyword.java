package AltaVia;

/**
 * rsb:push: hands the item (the output item unless item="..." names one) to the context's row handler; with op="name",
 * runs that operation on the input item and hands on each of its rows.
 */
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
		String op = element.getAttribute("op");
		if (op != null) {
			for (DataRow row : CallKeyword.runOperation(op, context.getInputRow(), context))
				context.getRowHandler().handle(context, row);
			return;
		}
		String item = element.getAttribute("item");
		context.getRowHandler().handle(context, item == null ? context.getOutputRow() : context.getItem(item));
	}
}
