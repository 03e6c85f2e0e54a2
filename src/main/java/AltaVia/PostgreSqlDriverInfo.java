package AltaVia;

class PostgreSqlDriverInfo extends BaseDriverInfo
{
	public PostgreSqlDriverInfo()
	{
		super();
		super.setName("cdata.jdbc.postgresql.PostgreSQLDriver");
	}

	@Override
	public String getDriverName()
	{
		return "cdata.jdbc.postgresql.PostgreSQLDriver";
	}

	@Override
	public DriverProvider duplicate()
	{
		return new PostgreSqlDriverInfo();
	}
}
