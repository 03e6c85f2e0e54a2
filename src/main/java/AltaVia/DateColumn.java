package AltaVia;

/**
 * A candidate for the time-check column: its name, how its value is written in a filter, and its type.
 */
public class DateColumn {
	public final String name;
	public final ColumnKind.ValueKind valueKind;
	public final DateType type;

	public DateColumn(String name, ColumnKind.ValueKind valueKind, DateType type) {
		this.name = name;
		this.valueKind = valueKind;
		this.type = type;
	}
}
