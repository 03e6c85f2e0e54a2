package AltaVia;

import java.util.Vector;

/** A segment of an X12 schema: its elements in order, which name the elements the parser reads. */
public class SchemaSegment
{
	public Vector<SchemaElement> elements = new Vector<SchemaElement>();
}
