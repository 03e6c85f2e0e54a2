package AltaVia;

/** A keyword that holds other tags and may end with an rsb:else (rsb:check, rsb:exists); none is in this package yet. */
public interface ContainerHandler
{
}
