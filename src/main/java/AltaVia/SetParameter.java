package AltaVia;

/** One "attr = value" of a set keyword: sets the attribute of the item (the output item when none is named). */
public class SetParameter
{
	private final String keyword;
	private final String item;
	private final String attribute;
	private final String value;
	private final String namespace;
	private final ScriptElement element;

	public SetParameter(String keyword, String item, String attribute, String value, String namespace, ScriptElement element)
	{
		this.keyword = keyword;
		this.item = item;
		this.attribute = attribute;
		this.value = value;
		this.namespace = namespace;
		this.element = element;
	}

	/** Sets the attribute (prefixed "ns:" when a namespace is given) to the value, its [formatters] evaluated. */
	public static void apply(SetParameter p, RequestContext context) throws MetadataException
	{
		if (StringUtils.isNullOrEmpty(p.attribute))
			throw new ScriptException(p.keyword, "The attribute name is empty.", p.element);
		DataRow row = p.item == null ? context.getOutputRow() : context.getItem(p.item);
		String name = StringUtils.isNullOrEmpty(p.namespace) ? p.attribute : p.namespace + ":" + p.attribute;
		row.setAttribute(name, new FormatTemplateParser(p.value, p.element).evaluate(context));
	}
}
