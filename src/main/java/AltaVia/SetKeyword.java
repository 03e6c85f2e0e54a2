package AltaVia;

/** rsb:set attr="[item.]name" value="...": sets one attribute of the item (the output item when none is named). */
public class SetKeyword implements ExecutableStatement
{
	private final SetParameter parameter;

	public SetKeyword(ScriptElement element)
	{
		String attr = StringUtils.defaultIfEmpty(element.getAttribute("attr"), "");
		int dot = attr.indexOf('.');
		parameter = new SetParameter(element.tagName, dot < 0 ? null : attr.substring(0, dot), attr.substring(dot + 1),
				StringUtils.defaultIfEmpty(element.getAttribute("value"), ""), null, element);
	}

	@Override
	public void process(RequestContext context) throws MetadataException
	{
		SetParameter.apply(parameter, context);
	}
}
