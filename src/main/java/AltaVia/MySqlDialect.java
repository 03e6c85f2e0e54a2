package AltaVia;

import java.util.List;

/**
 * The dialect of the MySQL family of drivers (MariaDB, MySQL, SingleStore): names in backquotes, and a merge written
 * as INSERT ... SELECT ... ON DUPLICATE KEY UPDATE, since these databases have no MERGE.
 */
public class MySqlDialect extends DriverProvider {

    public MySqlDialect(String driverClassName) {
        super(driverClassName);
    }

    @Override
    public String getQuoteFormat() {
        return "`%s`";
    }

    /** Inserts sourceName's rows into tableName; a row whose key tableName holds updates the other columns instead. */
    @Override
    public String buildMergeStatement(String tableName, String sourceName, List<String> columns, int[] keyIndexes) throws Exception {
        StringBuilder names = new StringBuilder(), update = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            String name = quoteIdentifier(columns.get(i));
            boolean key = false;
            for (int k : keyIndexes) {
                key |= k == i;
            }
            names.append(i > 0 ? "," : "").append(name);
            if (!key || keyIndexes.length == columns.size()) {
                update.append(update.length() > 0 ? "," : "").append(name).append("=VALUES(").append(name).append(")");
            }
        }
        return "INSERT INTO " + tableName + " (" + names + ") SELECT " + names + " FROM " + sourceName + " ON DUPLICATE KEY UPDATE " + update;
    }
}
