package AltaVia;

/**
 * The type of a time-check column.
 */
public enum DateType {
	DATE_TIME
}
