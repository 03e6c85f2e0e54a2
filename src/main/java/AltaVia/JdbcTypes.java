package AltaVia;

/**
 * Names of the session's temporary tables as the driver holds them.
 */
final class JdbcTypes {

    private JdbcTypes() {
    }

    /** The table a temporary-table name stands for: <code>LastResultInfo#TEMP</code> gives <code>LastResultInfo</code>. */
    static String toActualName(String tableName) {
        int cut = tableName.length() - ResultInfoNames.TEMP_SUFFIX.length();
        String actual = tableName.toUpperCase().endsWith(ResultInfoNames.TEMP_SUFFIX) ? tableName.substring(0, cut) : tableName;
        return actual.equalsIgnoreCase("LastResultInfo") ? "LastResultInfo" : actual;
    }
}
