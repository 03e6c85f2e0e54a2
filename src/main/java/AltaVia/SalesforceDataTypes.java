/*
 * Supplies the type catalogue for a JDBC provider picked through accepts. Twelve fixed type
 * entries are built first. The driver's own type list is then queried only to decide whether a
 * UUID entry is added. If the metadata query fails, the fixed list is returned as it stands.
 */
package AltaVia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SalesforceDataTypes extends JdbcProvider {

	public SalesforceDataTypes(ConnectionSettings connectionProperties) {
		super(connectionProperties);
	}

	@Override
	protected Vector loadTypes() throws SQLException {
		Vector typesInfo = new Vector();
		TypeInfoEntry entry = null;
		
		entry = new TypeInfoEntry();
		entry.typeName = "VARCHAR";
		entry.dataType = Types.VARCHAR;
		// VARCHAR allows up to 128 * 1024 = 131072 characters. The length fills the {0} in its
		// create pattern.
		entry.columnSize = 128 * 1024;
		entry.createFormat = "VARCHAR({0})";
		entry.createParams = "length";
		entry.localTypeName = "VARCHAR";
		entry.fixedLength = false;
		entry.simpleType = true;  
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "CHAR";
		entry.dataType = Types.CHAR;
		entry.columnSize = 255;
		entry.createFormat = "CHAR({0})";
		entry.createParams = "length";
		entry.localTypeName = "CHAR";
		entry.fixedLength = false;
		entry.simpleType = true;  
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);

		entry = new TypeInfoEntry();
		entry.typeName = "BIT";
		// BIT is reported under the standard BOOLEAN type code.
		entry.dataType = Types.BOOLEAN;
		entry.columnSize = 1;
		entry.createFormat = "BIT";
		entry.createParams = null;
		entry.localTypeName = "BIT";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "BIGINT";
		entry.dataType = Types.BIGINT;
		// The integer sizes give maximum decimal digits: 19 for BIGINT, 10 for INTEGER and 5 for
		// SMALLINT.
		entry.columnSize = 19;
		entry.createFormat = "BIGINT";
		entry.createParams = null;
		entry.localTypeName = "BIGINT";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "INTEGER";
		entry.dataType = Types.INTEGER;
		entry.columnSize = 10;
		entry.createFormat = "INTEGER";
		entry.createParams = null;
		entry.localTypeName = "INTEGER";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);

		entry = new TypeInfoEntry();
		entry.typeName = "SMALLINT";
		entry.dataType = Types.SMALLINT;
		entry.columnSize = 5;
		entry.createFormat = "SMALLINT";
		entry.createParams = null;
		entry.localTypeName = "SMALLINT";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "FLOAT";
		entry.dataType = Types.FLOAT;
		// FLOAT and DOUBLE sizes, 24 and 53, are the binary mantissa precisions of single and
		// double floating point.
		entry.columnSize = 24;
		entry.createFormat = "FLOAT";
		entry.createParams = null;
		entry.localTypeName = "FLOAT";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "DOUBLE";
		entry.dataType = Types.DOUBLE;
		entry.columnSize = 53;
		entry.createFormat = "DOUBLE";
		entry.createParams = null;
		entry.localTypeName = "DOUBLE";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "DECIMAL";
		entry.dataType = Types.DECIMAL;
		entry.columnSize = 18;
		// DECIMAL is the only fixed entry with two create parameters and with defaults. Filling
		// its pattern with the defaults gives DECIMAL(18,0).
		entry.createFormat = "DECIMAL({0},{1})";
		entry.createParams = "precision, scale";
		entry.localTypeName = "DECIMAL";
		entry.fixedLength = true;
		entry.simpleType = false;
		entry.defaultPrecision = "18";
		entry.defaultScale = "0";
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "DATE";
		entry.dataType = Types.DATE;
		entry.columnSize = 3;
		entry.createFormat = "DATE";
		entry.createParams = null;
		entry.localTypeName = "DATE";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "TIME";
		entry.dataType = Types.TIME;
		entry.columnSize = 5;
		entry.createFormat = "TIME";
		entry.createParams = null;
		entry.localTypeName = "TIME";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);
		
		entry = new TypeInfoEntry();
		entry.typeName = "TIMESTAMP";
		// TIMESTAMP carries a non-standard dataType code. The standard TIMESTAMP code sits in
		// baseType, and its local name is TIMESTAMP_TZ.
		entry.dataType = 132184;
		entry.baseType = Types.TIMESTAMP;
		entry.columnSize = 8;
		entry.createFormat = "TIMESTAMP";
		entry.createParams = null;
		entry.localTypeName = "TIMESTAMP_TZ";
		entry.fixedLength = true;
		entry.simpleType = true;
		entry.defaultPrecision = null;
		entry.defaultScale = null;
		typesInfo.add(entry);

		ResultSet rs = null;
		try {
			// Any failure getting metadata or type info returns the fixed list without UUID.
			rs = connection.getMetaData().getTypeInfo();
		} catch (Exception ex) {
			return typesInfo;
		}
		
		List types = new ArrayList();
		if (rs != null)
			try
			{
				while (rs.next())
				{
					// Names are uppercased, so the UUID check below matches whatever case the
					// driver reports.
					types.add(rs.getString("TYPE_NAME").toUpperCase());
				}
			}
			finally
			{
				// The result set is closed even when reading fails; a read error still propagates
				// as SQLException.
				rs.close();
			}

		// UUID is offered only when the driver itself lists a UUID type.
		if (types.contains("UUID"))
		{
			entry = new TypeInfoEntry();
			entry.typeName = "UUID";
			entry.dataType = 66647;
			entry.columnSize = 16;
			entry.createFormat = "UUID";
			entry.createParams = null;
			entry.localTypeName = "UUID";
			entry.fixedLength = false;
			entry.simpleType = false;
			entry.defaultPrecision = null;
			entry.defaultScale = null;
			typesInfo.add(entry);
		}
		
		return typesInfo;
	}
	
	public static boolean accepts(String jdbcDriver) {
		// A null or empty driver name never matches; otherwise the name must contain "salesforce".
		return (!StringUtils.isNullOrEmpty(jdbcDriver) &&
				(StringUtils.contains(jdbcDriver, "salesforce", true) ||
				 StringUtils.contains(jdbcDriver, "cdata.jdbc.salesforce.SalesforceDriver", true)));
	}
}
