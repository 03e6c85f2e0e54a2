package AltaVia;

public interface SourceListener {
	public void onRowId(int index, String rowid);
	public void setColumnValue(String colname, String value, int scale);
	public void addColumnValue(String colname, String value, int scale);
	public void setColumn(String colname, String value);
	public void setFlavor(String flavor, String value);
}
