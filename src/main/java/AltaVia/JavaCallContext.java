package AltaVia;

/**
 * The call an operation answers through its writer: which fields of the rows it writes go out.
 */
public class JavaCallContext {
	private final MetadataTableWriter writer;

	JavaCallContext(MetadataTableWriter writer) {
		this.writer = writer;
	}

	/** Selects the fields of the row being written that go out: "*" for all, else a comma-separated list of names. */
	public void selectColumns(String columns) throws MetadataException {
		if (StringUtils.isBlank(columns))
			throw ExceptionFactory.create("No columns are selected.");
		writer.getCurrentRow().setColumnSelector(columns);
	}
}
