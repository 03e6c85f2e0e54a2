package AltaVia;

/**
 * The options a result bundle is written with.
 */
class ResultOptions {
}
