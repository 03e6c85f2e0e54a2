package AltaVia;

/**
 * The names under which a query reads the result info of the last statement: the session's temporary table
 * <code>LastResultInfo#TEMP</code>.
 */
final class ResultInfoNames {

    static final String TEMP_SUFFIX = "#TEMP";

    private ResultInfoNames() {
    }

    /** True for <code>LastResultInfo#TEMP</code>, in any case. */
    static boolean isResultInfoName(String tableName) {
        return tableName != null && tableName.toUpperCase().endsWith("RESULTINFO" + TEMP_SUFFIX);
    }
}
