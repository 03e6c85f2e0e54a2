/*
 * NodeBase subclass that declares no members of its own.
 */
package AltaVia;

public class PlaceholderNode extends NodeBase {
}
