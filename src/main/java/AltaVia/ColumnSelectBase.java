package AltaVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds column names, aliases and types from metadata, plus the columns named in odata:select.
 */
abstract class ColumnSelectBase implements ColumnProvider {

	protected Hashtable columnInfos = new Hashtable();
	
	protected Vector columnNames = new Vector();
	
	protected ConfigSection metadata = null;
	
	protected boolean restricted = false;
	
	protected Hashtable selectColumns = new Hashtable();
	
	protected boolean useSelect = true;
	
	protected OperationInfo operationInfo = null;
	
	public class ColumnMapping {
		
		public String alias;
		
		public String type;
		
		public ColumnMapping(String alias, String type) {
			this.alias = alias;
			this.type = type;
		}	
	}
	
	@Override
	public void readConfig(RequestContext context) throws MetadataException {
		
		// Metadata is taken from the context only on the first call, and later calls reuse it.
		if (this.metadata == null) {
			this.metadata = context.getMetadata();
		}
		this.useSelect = true;
		// Without odata:restrictcolumns no column info is loaded and selectColumns and restricted
		// are left as they were.
		if (StringUtils.parseBoolean(this.metadata.get("odata:restrictcolumns"), false)) {
			loadColumnInfo(context);
		} else {
			this.useSelect = false;
		}
		if (this.useSelect) {
			String selectVal = this.metadata.getValue("odata:select", true);
			if (!StringUtils.isNullOrEmpty(selectVal)) {
				String[] columns = StringUtils.split(selectVal, ",", true, true);
				for (int i = 0; i < columns.length; i++) {
					// Select entries are keyed by the lowercased alias when one is known, else by
					// the lowercased name as given.
					String keyVal = getAlias(columns[i].toLowerCase());
					if (StringUtils.isNullOrEmpty(keyVal))
						keyVal = columns[i];
					this.selectColumns.put(keyVal.toLowerCase(), columns[i]);
				}
			}
			// restricted is true only when no select columns were given and the operation declares
			// a "*" input.
			this.restricted = (this.selectColumns.size() > 0) ? false : hasWildcardColumn(this.operationInfo);
		}
	}
	
	/**
	 * priv:columninfo lists "name@alias@type" entries separated by commas. Without it, columns
	 * come from the operation on top of the stack, else from the one named by _opname.
	 */
	private void loadColumnInfo(RequestContext context) {
		
		String columnInfoStr = this.metadata.getValue("priv:columninfo", true);
		if (!StringUtils.isNullOrEmpty(columnInfoStr)) {
			String[] colArray = StringUtils.split(columnInfoStr, ',');
			for (int i = 0; i < colArray.length; i++) {
				String[] colInfoArray = StringUtils.split(colArray[i], '@');
				this.columnNames.add(colInfoArray[0].toLowerCase());
				this.columnInfos.put(colInfoArray[0].toLowerCase(), new ColumnMapping(colInfoArray[1], colInfoArray[2]));
			}
		} else {
			if (context.scope.operationStack.size() > 0) {
				StackEntry stackEntry = (StackEntry)context.scope.operationStack.peek();
				if (stackEntry != null) {
					this.operationInfo = stackEntry.getOperation();
				}
			} else {
				String _opname = this.metadata.getValue("_opname", false);
				if (_opname != null) {
					this.operationInfo = (OperationInfo)context.scope.operations.get(_opname);
				}
			}
			if (this.operationInfo != null) {
				if (this.operationInfo.outputs.size() > 0) {
					for (int i = 0; i < this.operationInfo.outputs.size(); i++) {
						ColumnDef currentColumn = (ColumnDef)this.operationInfo.outputs.get(i);
						String name = currentColumn.name;
						String alias = currentColumn.alias;
						// An empty alias falls back to the column name.
						if (StringUtils.isNullOrEmpty(alias)) {
							alias = name;
						}
						String type = currentColumn.type;
						this.columnNames.add(name.toLowerCase());
						this.columnInfos.put(name.toLowerCase(), new ColumnMapping(alias, type));
					}
				}
			}
		}
	}

	protected Vector getColumnNames() {
		return this.columnNames;
	}
	
	/**
	 * Keys are stored lowercased, so callers must lowercase the name. Unknown names give "" rather
	 * than null.
	 */
	protected String getAlias(String name) {
		if (!StringUtils.isNullOrEmpty(name) && this.columnInfos.containsKey(name)) {
			return ((ColumnMapping)this.columnInfos.get(name)).alias;
		}
		return "";
	}
	
	protected String getType(String name) {
		if (!StringUtils.isNullOrEmpty(name) && this.columnInfos.containsKey(name)) {
			return ((ColumnMapping)this.columnInfos.get(name)).type;
		}
		return "";
	}
	
	public static String formatValue(String val, String type) throws MetadataException {
		return formatDateValue(val, type, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
	}

	/**
	 * Formats a value if it is a date, datetime or boolean type.
	 *
	 * @param val the value to format (if necessary)
	 * @param type the type of the value; used to determine if formatting is necessary
	 * @param datePattern the date format the value will be formatted to
	 *
	 * @return the formatted value, if formatting is needed.  otherwise,
	 * 			the original value is returned unmodified
	 * @throws MetadataException if the value could not be
	 * formatted properly
	 */
	public static String formatDateValue(String val, String type, String datePattern) throws MetadataException {
		if (StringUtils.equalsIgnoreCase(type, "Date") || StringUtils.equalsIgnoreCase(type, "datetime")) 
		{
			val = DateTimeValue.parse(val).format(datePattern, null);
		} else if (StringUtils.equalsIgnoreCase(type, "Boolean")) {
			// Any value not read as true becomes "false", including null.
			val = (StringUtils.toBoolean(val, false)) ? "true" : "false"; 
		}
		return val;
	}

	/**
	 * Checks a <CODE>OperationInfo</CODE> object to see if it contains a wildcard
	 * declared in its inputs collection.
	 *
	 * @param operation the OperationInfo object
	 * @return true if the OperationInfo wildcard exists, otherwise false
	 */
	public static boolean hasWildcardColumn(OperationInfo operation) {
		
		if (operation == null) {
			return false;
		}
		
		for (int i = 0; i < operation.inputs.size(); i++) {
			if (((ColumnDef)operation.inputs.get(i)).name.equals("*")) {
				return true;
			}
		}
		
		return false;
	}

}
