package AltaVia;

/** A loop of an X12 schema, as SchemaMap files it by name. */
public class SchemaLoop
{
}
