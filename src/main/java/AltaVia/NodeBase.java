package AltaVia;

/** The base of the nodes of a parsed template tree. */
public abstract class NodeBase
{
}
