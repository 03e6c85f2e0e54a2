package AltaVia;

/** A formula function of its arguments alone; as a formatter, the value is its first argument: [x | exp]. */
public interface ValueFunction
{
	String evaluate(String[] args) throws MetadataException;
}
