package AltaVia;

/**
 * Operation that carries a query text.
 */
public class QueryOperation extends Operation
{
	private String queryText;

	public QueryOperation(SqlContext ctx)
	{
		super(ctx);
	}
	
	
	/**
	 * Method getQueryText gets the query text in string format
	 *
	 */
	public String getQueryText()
    {
        return queryText;
    }

	/**
	 * Method accept does nothing for this operation
	 *
	 * @param visitor
	 *
	 */
	@Override
	public void accept(OperationVisitor visitor)
            throws Exception
    {
    }

	/**
	 * Expects at least two tokens. For "X QUERY text" the text is the token after QUERY; for "X
	 * text" it is the second token.
	 */
	public QueryOperation(Tokenizer tr, SqlContext ctx) throws Exception
	{
		super(ctx);
		// skip the leading token; an optional QUERY keyword precedes the text
        tr.next();
		Token tk = tr.next();
		if (tk.is("QUERY"))
		{
		    queryText = tr.next().text;
		} else
		{
		    queryText = tk.text;
		}
	}
	
	/**
	 * Method clone creates and returns a copy of the operation
	 *
	 */
	@Override
	public Object clone()
    {
        // The copy starts from the single-argument constructor, then copyFrom copies the base
        // state and queryText.
        QueryOperation other = new QueryOperation(null);
        other.copyFrom(this);
        return other;
    }

	@Override
	protected void copyFrom(Operation other)
	{
		super.copyFrom(other);
		// other must be a QueryOperation, or the cast throws.
		this.queryText = ((QueryOperation)other).queryText;
	}
}
