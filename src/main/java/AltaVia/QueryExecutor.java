package AltaVia;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

/**
 * Runs statements: a list of parsed statements, on the connection's database (DATABASE) or on the session's
 * temporary tables in memory (MEMORY); or the query of a plan, rendered as SQL on the connection's database.
 */
class QueryExecutor {

    /** The statements run on the connection's database, through its provider. */
    static final int DATABASE = 0;
    /** The statements run on the session's temporary tables. */
    static final int MEMORY = 1;

    private final boolean describeOnly;
    private final QueryText query;
    private Connection2 connection;
    private Session session;
    private JdbcProvider provider;
    private StatementList statements;
    private int type = DATABASE;
    private boolean compiled;

    /** An executor of statements (see setStatements); one that only describes runs none. */
    QueryExecutor(boolean describeOnly) {
        this.describeOnly = describeOnly;
        this.query = null;
    }

    /** An executor of the query of a plan: the parent query, else the plan node's own. */
    QueryExecutor(QueryText parent, PlanNode node) {
        this.describeOnly = false;
        this.query = parent != null ? parent : new QueryText(node);
    }

    public void setConnection(Connection2 connection) {
        this.connection = connection;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /** The provider that serves the connection's database. */
    public void setProvider(JdbcProvider provider) {
        this.provider = provider;
    }

    public void setStatements(StatementList statements) {
        this.statements = statements;
        this.compiled = false;
    }

    /** DATABASE or MEMORY. */
    public void setType(int type) {
        this.type = type;
        this.compiled = false;
    }

    /** Checks that each statement is one that runs where the type says; others are refused. */
    public void compile() throws MetadataException {
        for (SqlStatement s : statements.getStatements()) {
            boolean runs = type == MEMORY ? s instanceof CreateTableStatement || s instanceof InsertStatement && !(s instanceof UpsertCommand)
                    : s instanceof CreateSchemaStatement || s instanceof TableSpecStatement;
            if (!runs) {
                throw ExceptionFactory.create(ErrorCategory.SQL, "The {0} statement cannot run {1}.", s.getClass().getSimpleName(),
                        type == MEMORY ? "in memory" : "on the database");
            }
        }
        compiled = true;
    }

    /** Runs the statements one after the other, or the query; the result is the last statement's rows and the rows all affected. */
    public QueryResult run(ExecutionContext env) throws Exception {
        if (statements == null) {
            prepareQuery(query);
            return executeQuery(env, query, false);
        }
        if (!compiled) {
            compile();
        }
        if (describeOnly) {
            return new QueryResult(null, -1, false);
        }
        Session s = session != null ? session : connection.getSession();
        TableSpec rows = null;
        for (SqlStatement statement : statements.getStatements()) {
            long start = System.currentTimeMillis();
            int before = Math.max(env.getUpdateCount(), 0);
            rows = type == MEMORY ? runInMemory(s, statement, env) : runOnDatabase(statement, env);
            s.addHistory(statement.getClass().getSimpleName(), Math.max(env.getUpdateCount(), 0) - before, System.currentTimeMillis() - start);
        }
        return new QueryResult(rows, env.getUpdateCount(), false);
    }

    private TableSpec runInMemory(Session s, SqlStatement statement, ExecutionContext env) throws MetadataException {
        String name = statement.getTable().getName();
        if (statement instanceof CreateTableStatement) {
            s.createTable(name);
            return null;
        }
        InsertStatement insert = (InsertStatement) statement;
        List<ColumnProperties> table = s.getTable(name);
        if (table == null) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "The table [{0}] is not in memory.", name);
        }
        if (insert.getColumns().isEmpty()) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "An INSERT into memory must name its columns.");
        }
        ColumnProperties row = new ColumnProperties();
        for (int i = 0; i < insert.getColumns().size(); i++) {
            LiteralValue value = insert.getValues().get(i).getLiteral();
            if (value == null) {
                throw ExceptionFactory.create(ErrorCategory.SQL, "The parameter {0} has no value.", insert.getValues().get(i).getName());
            }
            row.set(insert.getColumns().get(i).getName(), value.getValue() == null ? null : String.valueOf(value.getValue()));
        }
        table.add(row);
        s.setLastIdentity((long) table.size());
        env.addUpdateCount(1, insert.getCommandName());
        return null;
    }

    private TableSpec runOnDatabase(SqlStatement statement, ExecutionContext env) throws Exception {
        if (statement instanceof TableSpecStatement) {
            TableSpecStatement executable = (TableSpecStatement) statement;
            executable.prepare(connection, provider, env);
            TableSpec rows = executable.execute();
            executable.onComplete();
            return rows;
        }
        CreateSchemaStatement create = (CreateSchemaStatement) statement;
        java.sql.Connection jdbc = requireProvider().connection;
        if (create.isIfNotExists()) {
            try (ResultSet rs = jdbc.getMetaData().getSchemas()) {
                while (rs.next()) {
                    if (create.getSchemaName().equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                        env.addUpdateCount(0, "CREATE SCHEMA");
                        return null;
                    }
                }
            }
        }
        try (Statement st = jdbc.createStatement()) {
            st.execute("CREATE SCHEMA " + create.getSchemaName());
        }
        env.addUpdateCount(1, "CREATE SCHEMA");
        return null;
    }

    /** Runs the query rendered as SQL on the connection's database; its rows are read through the cursor given. */
    protected QueryResult executeQuery(ExecutionContext context, QueryText query, boolean changeTracking) throws Exception {
        String sql = new TableRenderer().render(query);
        Statement st = requireProvider().connection.createStatement();
        return new QueryResult(new DbQueryResultSet(st, st.executeQuery(sql), 0, provider), -1, changeTracking);
    }

    /** Readies the query to run: the SELECT state it renders, or null when it is a text. */
    protected AbstractTableState prepareQuery(QueryText query) throws Exception {
        return query.getTableState();
    }

    private JdbcProvider requireProvider() throws MetadataException {
        if (provider == null) {
            throw ExceptionFactory.create(ErrorCategory.CORE, "No provider serves the connection.");
        }
        return provider;
    }
}
