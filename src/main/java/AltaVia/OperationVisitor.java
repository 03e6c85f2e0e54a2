package AltaVia;

/**
 * What walks parsed operations; an operation hands itself to it in accept.
 */
public interface OperationVisitor
{
}
