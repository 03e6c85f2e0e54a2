/*
 * Driver provider that pins one fixed driver class name, set in the constructor and also returned
 * by the getter, and clones itself freshly.
 */
package AltaVia;

class PostgreSqlDriverInfo extends DriverProvider
{
	public PostgreSqlDriverInfo()
	{
		super();
		super.setDriverClassName("cdata.jdbc.postgresql.PostgreSQLDriver");
	}

	@Override
	public String getDriverClassName()
	{
		return "cdata.jdbc.postgresql.PostgreSQLDriver";
	}

	@Override
	public DriverProvider createInstance()
	{
		return new PostgreSqlDriverInfo();
	}
}
