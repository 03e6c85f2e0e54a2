/*
 * Supplies the Databricks JDBC driver class and backtick identifier quoting; both constructors and
 * createInstance use the same fixed driver class name.
 */
package AltaVia;

class DatabricksDialect extends DriverProvider {
	
	public DatabricksDialect() {
		super("cdata.jdbc.databricks.DatabricksDriver");
	}

	public DatabricksDialect(String driverClass) {
		super("cdata.jdbc.databricks.DatabricksDriver");
	}

	@Override
	public String getDriverClassName() {
		return "cdata.jdbc.databricks.DatabricksDriver";
	}
	
	@Override
	public DriverProvider createInstance() {
		return new DatabricksDialect("cdata.jdbc.databricks.DatabricksDriver");
	}
	
	@Override
	public String getQuoteFormat() {
		return "`%s`";
	}
	
}
