/*
 * Marks the Dynamics provider as a ProviderBase while adding no members.
 */
package AltaVia;

public interface DynamicsProvider extends ProviderBase {

}
