/*
 * An insert statement whose command name is UPSERT; parsing and copying come from the insert
 * statement.
 */
package AltaVia;

public class UpsertCommand extends InsertStatement {

	public UpsertCommand(SqlContext parent) {
		super(parent);
		commandName = "UPSERT";
	}
	
	public UpsertCommand(SqlTokenizer source, SqlContext parent) throws Exception {
		super(source, parent);
		commandName = "UPSERT";
	}

	@Override
	public Object clone() {
		// The clone starts without a parent, and copyFrom supplies all its state.
		UpsertCommand dest = new UpsertCommand(null);
		dest.copyFrom(this);
		return dest;
	}

}
