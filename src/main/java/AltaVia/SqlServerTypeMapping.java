package AltaVia;

import java.sql.Types;

/**
 * SQL Server's own type names: BIT for booleans, the N types for Unicode text, DATETIME2 for timestamps.
 */
public class SqlServerTypeMapping extends TypeMapping {

	public SqlServerTypeMapping() {
		types.put("BIT", Types.BIT);
		types.put("NVARCHAR", Types.NVARCHAR);
		types.put("NTEXT", Types.LONGNVARCHAR);
		types.put("DATETIME", Types.TIMESTAMP);
		types.put("DATETIME2", Types.TIMESTAMP);
		types.put("UNIQUEIDENTIFIER", Types.CHAR);
		types.put("MONEY", Types.DECIMAL);
	}
}
