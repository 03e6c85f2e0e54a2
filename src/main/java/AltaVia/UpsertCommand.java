package AltaVia;

public class UpsertCommand extends SqlCommand {

	public UpsertCommand(CommandAppender appender) {
		super(appender);
		commandName = "UPSERT";
	}
	
	public UpsertCommand(CommandSource source, CommandAppender appender) throws Exception {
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
