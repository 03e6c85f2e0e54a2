package AltaVia;

/**
 * How far the rows a service returns for a planned query answer it: Complete, Partial (the driver still evaluates
 * what the service did not) or None (the driver evaluates the whole query over them).
 */
public enum ResultStatus {
	Complete, Partial, None
}
