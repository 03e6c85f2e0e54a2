package AltaVia;

/**
 * The schema manager of a provider: decides whether a destination column is too small for the source column's
 * values, and logs what it decides at its verbosity level.
 */
public class LoggerBase {
    protected final JdbcProvider provider;
    private final LogWriter log;
    private final int level;
    /** The bytes a character takes in the destination's character columns. */
    private final int bytesPerChar;

    public LoggerBase(JdbcProvider provider, LogTarget target, int level, int bytesPerChar) {
        this.provider = provider;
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

    /** 1 when a column of the same type holds longer values in the source than the destination allows, else 0. */
    protected int needsWidening(ColumnInfo sourceColumn, ColumnInfo destinationColumn, int bytesPerChar, TypeInfoEntry sourceTypeInfo) {
        return sourceColumn.getDataType() == destinationColumn.getDataType() && sourceColumn.getPrecision() > destinationColumn.getPrecision() ? 1 : 0;
    }
}
