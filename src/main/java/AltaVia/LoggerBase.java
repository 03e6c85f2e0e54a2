package AltaVia;

/**
 * The schema manager of a provider: decides whether a destination column is too small for the source column's
 * values, and logs what it decides at its verbosity level.
 */
public class LoggerBase {
    protected final JdbcProvider provider;
    /** What the provider's database offers (copyTableSupported: a table can be made like another). */
    public final ProviderSettings capabilities;
    private final LogWriter log;
    private final int level;
    /** The bytes a character takes in the destination's character columns. */
    private final int bytesPerChar;

    public LoggerBase(JdbcProvider provider, LogTarget target, int level, int bytesPerChar) {
        this.provider = provider;
        this.capabilities = provider.getSettings();
        this.log = target == null ? null : new LogWriter(target, provider.getClass().getSimpleName());
        this.level = level;
        this.bytesPerChar = Math.max(bytesPerChar, 1);
    }

    /** True when the destination column must be widened to hold the source column's values. */
    public boolean mustWiden(ColumnInfo source, ColumnInfo destination) throws Exception {
        boolean widen = needsWidening(source, destination, bytesPerChar, provider.findType(source.getDataType())) > 0;
        if (widen && log != null && level >= 2) {
            log.log(2, LogCategory.DEFAULT, "Column " + destination.getName() + " is too small for " + source.getName() + ".");
        }
        return widen;
    }

    /** Creates the table with the columns, each of its type as the provider writes it. */
    public void createTable(TableName table, ColumnInfo[] columns, AlterOptions options) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(provider.getQualifiedTableName(table)).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(provider.quoteIdentifier(columns[i].getName())).append(' ').append(provider.getTypeDefinition(columns[i]));
        }
        provider.execute(new QueryCommand(QueryText.of(sql.append(")").toString()), 1), null, 0);
    }

    /** Adds to the table the wanted columns it lacks, and widens those of its columns too small for the wanted ones (mustWiden). */
    public void alignColumns(TableName table, ColumnInfo[] wanted, ColumnInfo[] existing, AlterOptions options) throws Exception {
        for (ColumnInfo column : wanted) {
            ColumnInfo found = null;
            for (ColumnInfo e : existing) {
                found = e.getName().equalsIgnoreCase(column.getName()) ? e : found;
            }
            if (found == null || mustWiden(column, found)) {
                provider.alterColumn(new ListResultSet(null, new java.util.ArrayList<ColumnProperties>(), new ColumnInfo[] { column }), table, options);
            }
        }
    }

    /** 1 when a column of the same type holds longer values in the source than the destination allows, else 0. */
    protected int needsWidening(ColumnInfo sourceColumn, ColumnInfo destinationColumn, int bytesPerChar, TypeInfoEntry sourceTypeInfo) {
        return sourceColumn.getDataType() == destinationColumn.getDataType() && sourceColumn.getPrecision() > destinationColumn.getPrecision() ? 1 : 0;
    }
}
