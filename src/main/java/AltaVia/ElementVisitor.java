package AltaVia;

public interface ElementVisitor
{
	void visitAttribute(AttributeMetadata attributeMetadata) throws MetadataException;
	void visitRelationship(RelationshipInfo relationshipInfo) throws MetadataException;
	void visitEntity(EntityMetadata entityMetadata) throws MetadataException;
}
