/*
 * Dialect that wraps identifiers in double quotes after passing them through the escaper, and
 * builds its type mapping lazily from the type settings. createInstance makes a new dialect with
 * the same driver class.
 */
package AltaVia;

class QuotedIdentifierDialect extends DriverProvider
{

	private TypeMapping typeInfo;

	public QuotedIdentifierDialect(String driverClass)
	{
		super();
		this.setDriverClassName(driverClass);
	}

	@Override
	public boolean supportsAggregateGrouping()
	{
		return true;
	}
	
	@Override
	public boolean supportsSelectAll()
	{
		return false;
	}

	@Override
	public boolean usesMetadataColumns()
	{
		return true;
	}

	@Override
	public String getQuoteFormat()
	{
		return "\"%s\"";
	}
	
	@Override
    public String quoteIdentifier( String tableName )
    {
    	// The opening and closing quote characters are the format's first and last characters, so
    	// for "%s" both are a double quote, and both are given to the escaper before the name is
    	// formatted.
    	String quoteFormat = this.getQuoteFormat();
		tableName = IdentifierEscaper.escape( tableName, "" + quoteFormat.charAt(0), "" + quoteFormat.charAt(quoteFormat.length() - 1) );
        return String.format( quoteFormat, new Object[] {tableName} );
    }

	@Override
	public TypeMapping getTypeMapping()
	{
		// Built once on the first call and cached, so type settings changed afterwards are not
		// picked up.
		if (this.typeInfo == null)
		{
			this.typeInfo = new StandardTypeMapping();
			((StandardTypeMapping) this.typeInfo).configure(this.getTypeSettings());

		}
		return this.typeInfo;
	}
	
	@Override
	public String getDriverClassName()
	{
		return super.getDriverClassName();
	}

	@Override
	public DriverProvider createInstance()
	{
		return new QuotedIdentifierDialect( this.getDriverClassName() );
	}
}
