/*
 * Dialect for the JDBC-ODBC bridge driver. It quotes names in brackets and pages with TOP rather
 * than LIMIT or OFFSET, delegating the select rewrite to the SQL Server builder. Timestamps are
 * range-checked when converted.
 */
package AltaVia;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

class OdbcDialect extends DriverProvider {
	
	@Override
	public String getDriverClassName() {
		return "sun.jdbc.odbc.JdbcOdbcDriver";
	}

	@Override
	public String getQuoteFormat() {
		return "[%s]";
	}
	
	@Override
	public DriverProvider createInstance() {
		return new OdbcDialect();
	}

	@Override
	public Object convertValue(Object value, int type) throws SQLException {
		
		if (value instanceof Timestamp) {
			// Dates before 1753 are outside the supported range.
			Calendar testCal = Calendar.getInstance();
			testCal.clear();
			testCal.setTimeInMillis(((Timestamp) value).getTime());
			// Year 1700 fails and 1753 passes; lenient mode turns a failure into null, otherwise a
			// DataException is thrown.
			if (testCal.get(Calendar.YEAR) < 1753) {
				if (this.isLenientConversion()) {
					return null;
				} else {
					throw new DataException(Messages.format("Value [{0}] does not fall within the expected range,", value.toString()));
				}
			}
		}
		return value;
	}
	
	@Override
	public boolean supportsLimit() {
		return false;
	}

	@Override
	public boolean supportsTop() {
		return true;
	}

	@Override
	public boolean supportsOffset() {
		return false;
	}

	@Override
	public String rewriteSelect(QueryText query) throws Exception {
		return SqlServerDialect.buildPagedSelect(query, getQueryHelper(), getTypeMapping());
	}

}
