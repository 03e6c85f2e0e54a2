package AltaVia;

/**
 * What a table writer did: the number of rows it wrote, updated or deleted.
 */
public class ResultInfo {
	public int rowCount;
}
