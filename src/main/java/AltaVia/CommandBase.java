package AltaVia;

/**
 * A command of the driver (such as LOADMEMORY) run for a session: it is readied (prepare), then run (execute).
 * A restricted session runs only the commands its permissions name.
 */
abstract class CommandBase {

    /** All permissions: the session is not restricted. */
    static final int ALL = -1;

    protected Session session;
    protected CommandRequest request;
    protected ExecutionContext environment;
    protected boolean restricted;
    private int permissions = ALL;

    /** Readies the command to run the request for the session, with the permissions given (a bit each, or ALL). */
    public void init(Session session, CommandRequest request, ExecutionContext environment, int permissions) {
        this.session = session;
        this.request = request;
        this.environment = environment;
        this.permissions = permissions;
        this.restricted = permissions != ALL;
    }

    /** Checks that the command has what it runs with. */
    public void prepare() throws Exception {
        if (session == null || request == null) {
            throw ExceptionFactory.create(ErrorCategory.CORE, "The command has no session or request to run.");
        }
    }

    public abstract QueryResult execute() throws Exception;

    /** Refuses the command unless the session holds the permission. */
    protected void checkPermission(int permission, String command) throws MetadataException {
        if ((permissions & permission) == 0) {
            throw ExceptionFactory.create(ErrorCategory.CORE, "The session is not permitted to run {0}.", command);
        }
    }
}
