/*
 * A SqlServerDialect that always reports one fixed driver class name, and whose createInstance
 * returns a fresh instance.
 */
package AltaVia;

class SqlJdbcDriver extends SqlServerDialect
{
	public SqlJdbcDriver()
	{
		super.setDriverClassName("cdata.jdbc.sql.SQLDriver");
	}

	@Override
	public String getDriverClassName()
	{
		return "cdata.jdbc.sql.SQLDriver";
	}

	@Override
	public DriverProvider createInstance()
	{
		return new SqlJdbcDriver();
	}
}
