/*
 * Holds a flat set of connection and write options as public fields with defaults. The has*
 * methods test a bit mask against one of five int fields, and copy builds a new instance by
 * assigning the fields one by one. clone delegates to copy. Any field added here must also be
 * assigned in copy, or copies will silently get the default value instead.
 */
package AltaVia;

public class AlterOptions
{
    public int flagBits = 3;
    public int modeBits = 0;
    public int optionBits = 58;
    public boolean useCache = false;
    public int fetchSize = 0;
    public int loginTimeout = 100;
    public int maxFieldSize = -1;
    public int queryTimeout = 300;
    public int internalFlags = 1;
    public String serverName = null;
    public String modifiedDateColumn = null;
    public int packetSize = 0;
    public boolean trustServerCert = false;
    public int isolationLevel = -1;
    public boolean autoCommit = true;
    public int resultSetType = 1;
    public boolean readOnly = false;
    public boolean pooling = true;
    public int transactionLevel = -1;
    public int maxFields = -1;
    public int parallelism = 1;
    public boolean streaming = true;
    public String applicationName = null;
    public int modeFlags = 0;
    public boolean encrypt = false;
    public String language = null;
    public String charset = null;
    public boolean ansiMode = false;
    public String schema = null;
    public boolean throwOnWarning = false;
    public int warningLevel = 0;
    public boolean cursorUpdates = true;
    public boolean enlist = true;
    public boolean savepoints = false;
    public boolean multiStatements = false;
    public boolean logging = false;
    public boolean escapeProcessing = true;
    public String timeZone;
    public int scrollability = 0;
    public int queryLimit = 0;
    public String[] hosts;
    public boolean useCursor = false;
    public boolean keepAlive = true;
    public String domain;
    public boolean bulkMode = false;
    public boolean syncMode = false;
    public String collation = null;
    public String locale = null;
    public boolean verbose = false;
    public boolean autoReconnect = true;
    public int batchSize = 0;
    public boolean transactionMode = false;
    /** The flags of a write, e.g. SoftDelete to mark deleted rows instead of deleting them. */
    public String flags = null;
    public String bulkOptions = null;
    public String tempTablePrefix = null;
    public String timestampFormat = null;


    public AlterOptions()
    {
    }

    /**
     * True when any bit of the mask is set in flagBits, so a mask of several bits passes if just
     * one is present. With the default 3, hasFlag(2) gives 3 & 2 = 2, which is true, and
     * hasFlag(4) gives 0, which is false.
     */
    public boolean hasFlag(final int flag) {
        return (this.flagBits & flag) > 0;
    }

    /**
     * Same any-bit test as hasFlag, against optionBits.
     */
    public boolean hasOption(final int option) {
        return (this.optionBits & option) > 0;
    }

    /**
     * Same any-bit test as hasFlag, against modeBits.
     */
    public boolean hasMode(final int mode) {
        return (this.modeBits & mode) > 0;
    }

    /**
     * Tests against modeFlags, not a field named for status; it defaults to 0, so this is false
     * until modeFlags is set.
     */
    public boolean hasStatusFlag(final int statusFlag) {
        return (this.modeFlags & statusFlag) > 0;
    }

    /**
     * Tests against internalFlags, which defaults to 1, so hasInternalFlag(1) is true on a fresh
     * instance.
     */
    public boolean hasInternalFlag(final int flag) {
        return (this.internalFlags & flag) > 0;
    }

    /**
     * Builds a field-by-field copy. Primitives are duplicated, but strings and the hosts array are
     * assigned by reference.
     */
    public AlterOptions copy()
    {
        AlterOptions options = new AlterOptions();
        options.flagBits = flagBits;
        options.modeBits = modeBits;
        options.optionBits = optionBits;
        options.useCache = useCache;
        options.fetchSize = fetchSize;
        options.loginTimeout = loginTimeout;
        options.maxFieldSize = maxFieldSize;
        options.queryTimeout = queryTimeout;
        options.serverName = serverName;
        options.modifiedDateColumn = modifiedDateColumn;
        options.packetSize = packetSize;
        options.trustServerCert = trustServerCert;
        options.isolationLevel = isolationLevel;
        options.autoCommit = autoCommit;
        options.resultSetType = resultSetType;
        options.readOnly = readOnly;
        options.pooling = pooling;
        options.transactionLevel = transactionLevel;
        options.maxFields = maxFields;
        options.parallelism = parallelism;
        options.streaming = streaming;
        options.applicationName = applicationName;
        options.modeFlags = modeFlags;
        options.encrypt = encrypt;
        options.language = language;
        options.charset = charset;
        options.ansiMode = ansiMode;
        options.schema = schema;
        options.throwOnWarning = throwOnWarning;
        options.warningLevel = warningLevel;
        options.cursorUpdates = cursorUpdates;
        options.enlist = enlist;
        options.savepoints = savepoints;
        options.multiStatements = multiStatements;
        options.logging = logging;
        options.escapeProcessing = escapeProcessing;
        options.timeZone = timeZone;
        options.scrollability = scrollability;
        options.queryLimit = queryLimit;
        options.useCursor = useCursor;
        options.keepAlive = keepAlive;
        options.domain = domain;
        options.bulkMode = bulkMode;
        // Only the array reference is assigned, so the copy and the original share one hosts
        // array, and writing an element through either is seen by both.
        options.hosts = hosts;
        options.syncMode = syncMode;
        options.collation = collation;
        options.locale = locale;
        options.internalFlags = internalFlags;
        options.verbose = verbose;
        options.autoReconnect = autoReconnect;
        options.batchSize = batchSize;
        options.transactionMode = transactionMode;
        options.flags = flags;
        options.bulkOptions = bulkOptions;
        options.tempTablePrefix = tempTablePrefix;
        options.timestampFormat = timestampFormat;
        return options;
    }

    /**
     * Returns copy() rather than calling Object.clone, so no CloneNotSupportedException arises
     * here, and the result has the same sharing as copy.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
