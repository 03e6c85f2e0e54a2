package AltaVia;

/**
 * A statement for creating a schema.
 *
 */
public class CreateSchemaStatement extends SqlStatement
{
	private boolean ifNotExists = false;
	private String schemaName = "";

	/**
	 * Create a create schema statement.
	 * 
	 * @param parent - Parent statement, if any.
	 */
	public CreateSchemaStatement(SqlContext parent)
	{
		super(parent);
	}
	
	/** 
	 * Create Create Schema statement.
	 * <pre>
	 * <code>CreateSchema</code> ::= <code>CREATE SCHEMA</code> [ <code>IF NOT EXISTS</code> ] <i>schema-name</i>
	 * </pre>
	 * 
	 * @throws Exception 
	 */
	public CreateSchemaStatement(SqlTokenizer src, SqlContext parent) throws Exception
	{
		super(parent);
		
		// The first token is consumed without a check, so the tokenizer must already be positioned
		// on CREATE.
		src.next();	//'CREATE'
		src.expect("SCHEMA");
		
		SqlToken se = src.peek();
		if (se.is("IF"))
		{
			src.next();	//'IF'
			src.expect("NOT");
			src.expect("EXISTS");
			
			this.ifNotExists = true;
			
			se = src.peek();
		}
		
		// Whether or not IF NOT EXISTS was present, se now holds the token after the keywords; end
		// of input is an error, and any other token becomes the name.
		if (se.isEnd())
			throw src.createError(Messages.get("Expected schema name but statement ended prematurely."));
		
		this.schemaName = se.text;
		
		// Consume the name so the tokenizer is left just past this statement.
		src.next();
	}
	
	/**
	 * Get schema name.
	 * 
	 * @return Schema name.
	 */
	public String getSchemaName()
	{
		return this.schemaName;
	}
	
	/**
	 * Check if 'ifNotExists' is true.
	 * 
	 * @return 'ifNotExists' is true.
	 */
	public boolean isIfNotExists()
	{
		return this.ifNotExists;
	}
	
	@Override
	public void accept(SqlVisitor v) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		// The copy gets no parent; copyFrom supplies both fields.
		final CreateSchemaStatement ret = new CreateSchemaStatement(null);
		
		ret.copyFrom(this);
		
		return ret;
	}

	@Override
	protected void copyFrom(SqlStatement q)
	{
		super.copyFrom(q);
		
		final CreateSchemaStatement csq = (CreateSchemaStatement)q;
		
		this.ifNotExists = csq.ifNotExists;
		this.schemaName = csq.schemaName;
	}

}
