package AltaVia;

/**
 * The context of a CMS decode, handed by a ContentInfo to the content values it makes.
 */
interface ParseContext {
}
