package AltaVia;

/**
 * A CMS Attribute, SEQUENCE { attrType, attrValues }, kept whole.
 */
class AttributeValue extends BodyPart {
}
