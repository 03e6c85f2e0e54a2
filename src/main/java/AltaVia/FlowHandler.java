package AltaVia;

/** A keyword that chooses between branches and may end with an rsb:else (rsb:select); none is in this package yet. */
public interface FlowHandler
{
}
