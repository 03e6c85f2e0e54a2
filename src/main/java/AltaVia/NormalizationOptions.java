package AltaVia;

/**
 * How the framework normalizes table and column names; DEFAULT is its standard normalization.
 */
public class NormalizationOptions {
	public static final NormalizationOptions DEFAULT = new NormalizationOptions();
}
