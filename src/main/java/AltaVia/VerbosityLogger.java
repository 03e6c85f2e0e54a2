package AltaVia;

/**
 * The schema manager that logs at a verbosity level (LoggerBase), for destinations whose characters take one byte
 * or the given number.
 */
public class VerbosityLogger extends LoggerBase {

    public VerbosityLogger(JdbcProvider provider, LogTarget target, int level) {
        super(provider, target, level, 1);
    }

    public VerbosityLogger(JdbcProvider provider, LogTarget target, int level, int bytesPerChar) {
        super(provider, target, level, bytesPerChar);
    }
}
