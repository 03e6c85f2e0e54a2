/*
 * Driver type that adds no members to BaseDriver.
 */
package AltaVia;

public class Dynamics365Driver2 extends BaseDriver {
}
