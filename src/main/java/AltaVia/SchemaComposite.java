package AltaVia;

/** A composite element of an X12 schema, as SchemaMap files it by name. */
public class SchemaComposite
{
}
