/*
 * Runs a LOADMEMORY statement by putting the create statement from its table's definition first
 * and running both as one block through a memory-type QueryExecutor.
 */
package AltaVia;

import java.util.Vector;

/**
 * The LOADMEMORY command.
 *
 */
class LoadMemoryCommand extends CommandBase
{
	@Override
	public void prepare() throws Exception
	{
		super.prepare();		

		// Only restricted sessions are checked, against permission 128.
		if (this.restricted)
			this.checkPermission(128, "LOADMEMORY");
	}
	
	@Override
	public QueryResult execute() throws Exception
	{
		if (this.session.isDescribeOnly())
		{
			// Describe-only sessions get an empty column list, and the request is not parsed.
			return new DescribeCommand(this.session, null).describe(new ColumnInfo[0], new Vector<Vector>())
					.toResult();
		}

		// Only the first parsed statement is used.
		final SqlStatement cmd = StatementList.parse(this.request.getSource().getText()).first();
		
		final StatementBlock block = new StatementBlock(null);
		final TableDefinition definition = TableDefinition.forTable(cmd.getTable());
		block.add(definition.createStatement());
		block.add(cmd);
		
		QueryExecutor executor = new QueryExecutor(false);

		executor.setConnection(this.session.getConnection(false));
		executor.setSession(this.session);
		executor.setStatements(new StatementList(block));

		executor.setType(QueryExecutor.MEMORY);

		executor.compile();

		return executor.run(environment);
	}
}
