package AltaVia;

/** An aggregate of values, by the group-by values given; as a formatter, of the comma-separated values of the value: [prices | max]. */
public interface FormulaAggregator extends Formatter
{
	String aggregate(String[] values, String[] groupby) throws MetadataException;
}
