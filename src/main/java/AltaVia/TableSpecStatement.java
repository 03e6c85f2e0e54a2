package AltaVia;

/**
 * A statement that runs itself on the connection's database through the provider that serves the connection. The
 * executor readies it (prepare), runs it (execute, which gives its rows, or null) and completes it (onComplete).
 */
public abstract class TableSpecStatement extends SqlStatement {

    protected Connection2 connection;
    protected ExecutionContext context;
    protected AlterOptions options = new AlterOptions();
    /** The catalog and schema the statement names; null when it names none. */
    protected String catalogName;
    protected String schemaName;
    /** The schema the statement works on, as the database names it (see resolveSchema). */
    protected String schema;
    /** True when the statement reports the rows it affected. */
    protected boolean updateCountEnabled = true;
    private JdbcProvider provider;

    protected TableSpecStatement() {
        super(null);
    }

    /** Readies the statement to run on the connection, through its provider, within the run's context. */
    public void prepare(Connection2 connection, JdbcProvider provider, ExecutionContext context) {
        this.connection = connection;
        this.provider = provider;
        this.context = context;
    }

    public abstract TableSpec execute() throws Exception;

    /** Called once the statement ran; by default there is nothing left to do. */
    public void onComplete() throws Exception {
    }

    protected JdbcProvider getProvider() throws MetadataException {
        if (provider == null) {
            throw ExceptionFactory.create(ErrorCategory.CORE, "No provider serves the connection.");
        }
        return provider;
    }

    /**
     * The schema the reference names (else the connection's Schema property) as the database names it, matched in
     * any case; one the database does not have is refused.
     */
    protected String resolveSchema(JdbcProvider provider, TableName ref) throws Exception {
        String name = StringUtils.isNullOrEmpty(ref.getSchema()) ? connection.getSchema() : ref.getSchema();
        if (StringUtils.isNullOrEmpty(name)) {
            throw ExceptionFactory.create(ErrorCategory.SQL, "No schema is named.");
        }
        try (java.sql.ResultSet rs = provider.connection.getMetaData().getSchemas()) {
            while (rs.next()) {
                if (name.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                    return rs.getString("TABLE_SCHEM");
                }
            }
        }
        throw ExceptionFactory.create(ErrorCategory.SQL, "The schema [{0}] does not exist.", name);
    }

    /** Forgets the connection's metadata read so far. */
    protected void resetSchemaCache() {
        connection.resetMetadata();
    }

    protected void addUpdateCount(int count, String command) {
        context.addUpdateCount(count, command);
    }

    @Override
    public Object clone() {
        try {
            TableSpecStatement copy = getClass().getDeclaredConstructor().newInstance();
            copy.copyFrom(this);
            copy.catalogName = catalogName;
            copy.schemaName = schemaName;
            copy.updateCountEnabled = updateCountEnabled;
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
