/*
 * Marker type that adds nothing to FlagFiller.
 */
package AltaVia;

public interface EntityMarker extends FlagFiller {
}
