package AltaVia;

import java.util.Vector;

/**
 * One [ ] of a formatted string: the attribute [item.]name, or the function Class.func(args) when kind is 1,
 * then the evaluators that turn the value, in order.
 */
public class FormatterSpec
{
	public FormatTemplateParser name;
	public FormatTemplateParser item;
	/** 0 an attribute, 1 a function call. */
	public int kind;
	public Vector evaluators = new Vector();

	/** The value: the attribute of the named item or of the row at hand (null when it has none), through the evaluators. */
	public String evaluate(RequestContext record, ScriptElement context) throws MetadataException
	{
		String value = null;
		if (kind != 1) {
			DataRow row = item == null ? record.getCurrentRow() : record.getItem(item.evaluate(record));
			value = row.getAttribute(name.evaluate(record));
		}
		for (int i = 0; i < evaluators.size(); i++)
			value = ((FormatEvaluator) evaluators.get(i)).evaluate(this, value, record);
		return value;
	}
}
