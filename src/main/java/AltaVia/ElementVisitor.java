/*
 * One callback each for attribute, relationship and entity metadata elements, each may throw
 * MetadataException.
 */
package AltaVia;

public interface ElementVisitor
{
	void visit(AttributeMetadata attributeMetadata) throws MetadataException;
	void visit(RelationshipInfo relationshipInfo) throws MetadataException;
	void visit(EntityInfo entityMetadata) throws MetadataException;
}
