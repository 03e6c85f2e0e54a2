/*
 * Marker interface that adds no members to BaseContract.
 */
package AltaVia;

public interface LoggableContract extends BaseContract {
}
