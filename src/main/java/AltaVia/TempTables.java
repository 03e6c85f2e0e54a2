package AltaVia;

/**
 * The temporary tables of a session that values name (such as [Account#TEMP]).
 */
public final class TempTables {
	private TempTables() {
	}

	/** Drops the temporary table the value names. */
	public static void drop(Session session, String value) {
		session.dropTable(TableName.parse(value.trim()).build().getName());
	}
}
