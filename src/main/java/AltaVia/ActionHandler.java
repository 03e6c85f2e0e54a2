package AltaVia;

/**
 * A handler of an operation's call (rsb:call), told of the result row the call's request wrote (see
 * MetadataTableWriter.send); such a keyword may end with an rsb:else.
 */
public interface ActionHandler
{
	void handle(ColumnProperties result) throws MetadataException;
}
