package AltaVia;

/** A keyword that calls an operation and may end with an rsb:else (rsb:call); none is in this package yet. */
public interface ActionHandler
{
}
