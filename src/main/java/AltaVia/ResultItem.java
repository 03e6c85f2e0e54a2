package AltaVia;

/**
 * One item of a result bundle.
 */
class ResultItem {
}
