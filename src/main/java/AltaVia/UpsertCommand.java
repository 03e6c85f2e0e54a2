package AltaVia;

public class UpsertCommand extends InsertStatement {

	public UpsertCommand(SqlContext appender) {
		super(appender);
		commandName = "UPSERT";
	}
	
	public UpsertCommand(SqlTokenizer source, SqlContext appender) throws Exception {
		super(source, appender);
		commandName = "UPSERT";
	}

	@Override
	public Object clone() {
		UpsertCommand dest = new UpsertCommand(null);
		dest.copyFrom(this);
		return dest;
	}

}
