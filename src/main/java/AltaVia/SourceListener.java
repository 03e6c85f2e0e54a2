package AltaVia;

/**
 * Callback interface that receives row ids, column values, flavors, errors and claims while a
 * source is read.
 */
public interface SourceListener {
	public void onRowId(int index, String rowid);
	public void setColumnValue(String colname, String value, int scale);
	public void addColumnValue(String colname, String value, int scale);
	public void setColumn(String colname, String value);
	public void setFlavor(String flavor, String value);
	/** A JWT error event. */
	public void onError(int code, String message);
	/** A claim read from a JWT, with its JSON value type. */
	public void onClaim(String name, String value, int type);
}
