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

		if (this.restricted)
			this.checkPermission(128, "LOADMEMORY");
	}
	
	@Override
	public QueryResult execute() throws Exception
	{
		if (this.session.isDescribeOnly())
		{
			return new DescribeCommand(this.session, null).describe(new ColumnInfo[0], new Vector<Vector>())
					.toResult();
		}

		final SqlStatement cmd = StatementList.parse(this.request.getSource().getText()).first();
		
		final StatementBlock ma = new StatementBlock(null);
		final TableDefinition dp = TableDefinition.forTable(cmd.getTable());
		ma.add(dp.createStatement());
		ma.add(cmd);
		
		QueryExecutor z = new QueryExecutor(false);

		z.setConnection(this.session.getConnection(false));
		z.setSession(this.session);
		z.setStatements(new StatementList(ma));

		z.setType(1);

		z.compile();

		return z.run(environment);
	}
}
