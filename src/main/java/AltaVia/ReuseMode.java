/*
 * Lists four reuse modes: pseudo, full, provider handled, and none.
 */
package AltaVia;

public enum ReuseMode {
    PSEUDO,
    FULL,
    PROVIDER_HANDLED,
    NONE
}
