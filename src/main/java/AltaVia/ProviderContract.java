/*
 * Marker interface that adds no members beyond those of ProviderBase.
 */
package AltaVia;

public interface ProviderContract extends ProviderBase {
}
