/*
 * Builds a paged OData select whose Prefer header carries connection settings and, optionally,
 * change tracking. initialize loads the query's table state before handing the context to the base
 * setup; configure, setupChangeTracking and the key lookup all read that state. configure turns
 * connection flags into preference entries and merges them into any existing Prefer header. With
 * tracking on, it adds element mappings for the delta link and each row's change reason.
 * postProcess then marks deleted rows and replaces the delta link with the token parsed from it.
 */
package AltaVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChangeTrackingSelect extends BaseSelect implements ProviderMarker {
	
	/**
	 * When true, the annotation preference is requested and columns ending in "_display" map to
	 * their formatted-value annotation in buildColumnMap.
	 */
	private boolean includeFormattedValues;
	
	/**
	 * When true, the annotation preference becomes "*" and columns ending in "_lookuplogicalname"
	 * map to their lookup logical name annotation.
	 */
	private boolean includeLookupLogicalName;
	
	private boolean enableChangeTracking;
	
	/**
	 * Preference names mapped to values; an empty value is written as the bare name, as with
	 * odata.track-changes.
	 */
	private Hashtable<String, String> headers = new Hashtable<String, String>();
	
	private StringBuilder preferBuilder = null;
	
	/**
	 * Only QUERY_CHANGES makes postProcess set deltaisdeleted.
	 */
	private ChangeTrackingSelect.QueryMode queryMode;
	
	private AbstractTableState query;
	
	/**
	 * Loaded on first need and holds at most two key columns, enough to tell a single key from a
	 * compound one.
	 */
	private ColumnInfoList<ColumnInfo> deltaKeyColumns;
	
	private String deltaToken;
	
	/**
	 * Once true, every later row receives the cached deltaToken without parsing the delta link
	 * again.
	 */
	private boolean deltaTokenSet = false;


	@Override
	public void initialize(MetadataTableWriter context) throws MetadataException {
		this.buffer = new ResultBuffer();
		this.query = ((QueryText)context.getObject("query")).getTableState();
		super.setup(context, new CrmDialectExtension());
	}
	
	@Override
	protected void configure() throws MetadataException {
		this.includeFormattedValues    = this.connection.getBoolean("IncludeFormattedValues", false);
		this.enableChangeTracking      = this.connection.getBoolean("EnableChangeTracking", false);
		this.includeLookupLogicalName  = this.connection.getBoolean("IncludeLookUpLogicalName", false);
		// "*" requests every annotation, which also covers formatted values; otherwise only the
		// formatted-value annotation is asked for.
		String formattedValueAnnotation = (this.includeLookupLogicalName) ? "*" : "OData.Community.Display.V1.FormattedValue";
		int pageSize = this.connection.getInt("pagesize", 5000);
		// Only a non-default size is sent: pagesize 200 adds odata.maxpagesize=200, while 5000
		// adds nothing.
		if (pageSize != 5000) {
			this.headers.put("odata.maxpagesize", String.valueOf(pageSize));
		}
		if (this.includeFormattedValues || this.includeLookupLogicalName) {
			this.headers.put("odata.include-annotations", "\"" + formattedValueAnnotation + "\"");
		}
		if (this.enableChangeTracking) {
			setupChangeTracking();
		}
		// Header entries are numbered from 1. If several are named Prefer, each match rebuilds
		// preferBuilder, so the last one wins and its slot is reused.
		int prefer = -1;
		int headerCount = this.writer.getCount("header:name");
		for (int i = 1; i <= headerCount; i++) {
			if (StringUtils.equalsIgnoreCase(this.writer.get("header:name#" + i), "Prefer")) {
				String value = this.writer.get("header:value#" + i);
				this.preferBuilder = new StringBuilder();
				this.preferBuilder.append(value);
				// Preferences already named in the existing value are skipped, so user-given
				// settings are not duplicated or overridden.
				appendHeaders(value);
				prefer = i;
			}
		}
		// With no Prefer header, the built value goes into a new entry at index headerCount + 1.
		if (prefer == -1) {
			this.preferBuilder = new StringBuilder();
			appendHeaders("");
		}
		// Nothing is written when no preference applies and no Prefer header existed.
		if (!StringUtils.isNullOrEmpty(this.preferBuilder.toString())) {
			this.writer.set("header:name#" + ((prefer == -1) ? (headerCount+1) : prefer), "Prefer");
			this.writer.set("header:value#" + ((prefer == -1) ? (headerCount+1) : prefer), this.preferBuilder.toString());
		}
	}
	
	@Override
	protected String parseNextPage(String next, String skiptoken) {
		// Keeps only the $skiptoken parameter: "a?$select=x&$skiptoken=T&$top=5" becomes
		// "$skiptoken=T&$top=5", then is cut at the first "&" to "$skiptoken=T".
		next = super.parseNextPage(next, skiptoken);
		if (StringUtils.contains(next, "$skiptoken", true)) {
			int index = next.indexOf("$skiptoken");
			next = next.substring(index);
			int length = next.length();
			int ind = next.indexOf("&");
			if (ind > -1) {
				length = ind;
			}
			next = next.substring(0, length);
		}
		return next;
	}
	
	private void setupChangeTracking() throws MetadataException {
		if (CrmDialectExtension.isChangeTrackingSupported(this.connection, this.query.getTableName())) {
			this.headers.put("odata.track-changes", "");
			// The two mappings are appended after the existing ones: nextdeltatoken reads the
			// response's @odata.deltaLink and deltaoperation reads each value's reason.
			int nextIndex = this.writer.getCount("elementmap:path");
			this.writer.setAt("elementmap:name", "nextdeltatoken", nextIndex);
			this.writer.setAt("elementmap:path", "[@odata.deltaLink]", nextIndex);
			this.writer.setAt("elementmap:name", "deltaoperation", (nextIndex + 1));
			this.writer.setAt("elementmap:path", "value/reason", (nextIndex + 1));
			String token = buildDeltaToken();
			if (!StringUtils.isNullOrEmpty(token)) {
				// The trailing "&" lets further query options follow the token.
				this.writer.set("customqueryoptions", "$deltatoken=" + token + "&");
			}
			// Only a null token, meaning the query had no filter, selects a full initial load.
			this.queryMode = (token == null) ? ChangeTrackingSelect.QueryMode.QUERY_ALL : ChangeTrackingSelect.QueryMode.QUERY_CHANGES;
		} else {
			throw ExceptionFactory.create(393220, "The change tracking feature is not supported for the [{0}] table.", new Object[]{ this.query.getTableName() });
		}
	}
	
	private String buildDeltaToken() throws MetadataException {
		// The only filter accepted is a delta-token comparison, whose unquoted right operand is
		// the token. Any other filter, or one with a null value, throws 393220.
		Condition filter = this.query.getFilter();
		if (filter == null) {
			return null;
		}
		if (CrmDialectExtension.isDeltaTokenQuery(this.connection, filter, this.query.getTableName())) {
			Comparison comparison = (Comparison)filter;
			String token = comparison.getRight().getValue().asString((String)null);
			if (token != null) {
				return StringUtils.unquote(token);
			}
		}
		throw ExceptionFactory.create(393220, "The filters are not supported when change tracking is enabled.", new Object[0]);
	}
	
	/**
	 * Splits the query string after "?" into parallel key and value vectors and takes the value
	 * whose key exactly equals "$deltatoken". It throws if no token is found.
	 */
	private String extractDeltaToken(String nextLink) throws MetadataException {
		int start = nextLink.indexOf("?");
		if (start != -1) {
			Vector keys = new Vector();
			Vector vals = new Vector();
			String query = nextLink.substring(start + 1);
			StringUtils.parseQueryString(query, keys, vals);
			start = keys.indexOf("$deltatoken");
			if (start != -1)
				this.deltaToken = (String)vals.get(start);
		}
		if (this.deltaToken == null) {
			throw ExceptionFactory.create(0, "Error when trying to retrieve the delta token. Error: {0}", new Object[] { "-1" });
		}
		this.deltaTokenSet = true;
		return this.deltaToken;
	}
	
	/**
	 * Adds each entry not already named in preferValue as "key" or "key=value", separated by
	 * commas. For example, maxpagesize 200 plus track-changes gives
	 * "odata.maxpagesize=200,odata.track-changes"; the order follows Hashtable enumeration.
	 */
	private void appendHeaders(String preferValue) {
		Enumeration keys = this.headers.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (!StringUtils.contains(preferValue, key, true)) {
				if (!StringUtils.isNullOrEmpty(this.preferBuilder.toString())) {
					this.preferBuilder.append(",");
				}
				this.preferBuilder.append(key);
				String value;
				if (!StringUtils.isNullOrEmpty(value = this.headers.get(key))) {
					this.preferBuilder.append("=").append(value);
				}
			}
		}
	}

	@Override
	public Hashtable<String, String> buildColumnMap(ColumnInfo[] columns, boolean page, boolean etag) throws MetadataException {
		// Maps lowercased response property paths to lowercased column names; the three etag paths
		// are added only when the base class includes etags.
		Hashtable map = new Hashtable<String, String>();
		if (this.includeEtag) {
			map.put("_@etag", "etag");
			map.put("entry:entry_etag", "etag");
			map.put("odata.etag", "etag");
		}
		for (ColumnInfo column : columns) {
			boolean isDisplay = StringUtils.endsWith(column.getName(), "_display", true);
			// With the flag off, a lookuplogicalname column falls through to the ordinary mapping
			// below.
			if (StringUtils.endsWith(column.getName(), "_lookuplogicalname", true) && this.includeLookupLogicalName) {
				map.put((column.getProperty("other:internalcolumnname") + "@Microsoft.Dynamics.CRM.lookuplogicalname").toLowerCase(), 
					column.getName().toLowerCase());
			} else if (isDisplay && this.includeFormattedValues) {
				map.put((column.getProperty("other:internalcolumnname") + 
					"@OData.Community.Display.V1.FormattedValue").toLowerCase(), column.getName().toLowerCase());
			} else {
				String mapping = column.getProperty("other:internalcolumnname");
				// Skips columns with no internal name, names starting with "CData.", and
				// navigation columns.
				if (!StringUtils.isNullOrEmpty(mapping) && mapping.indexOf("CData.") != 0 && !StringUtils.toBoolean(column.getProperty("other:isnavigation"), false)) {
					String cleanedMapping = mapping.replace("/", "_");
					// After "/" becomes "_", a mapping equal to the column name needs no entry.
					if (StringUtils.equalsIgnoreCase(cleanedMapping, column.getName()))
						continue;
					String mappingLower = cleanedMapping.toLowerCase();
					// When not paging and etags are included, a mapping of "etag" or "etag" plus
					// digits is dropped because etag is already mapped: "etag2" is dropped,
					// "etagx" is kept.
					if (page || !this.includeEtag || mappingLower.indexOf("etag") != 0
							|| (mappingLower.length() != 4 
							&& !StringUtils.isNumeric(mappingLower.substring(4)))) {
						map.put(mappingLower.toLowerCase(), column.getName().toLowerCase());
					}
				}
			}
		}
		return map;
	}
	
	@Override
	public void postProcess(ColumnProperties props) throws MetadataException {
		if (this.enableChangeTracking) {
			if (this.queryMode == ChangeTrackingSelect.QueryMode.QUERY_CHANGES) {
				// A case-insensitive "deleted" reason marks the row and copies its id into the key
				// column.
				if (StringUtils.equalsIgnoreCase(props.get("deltaoperation"), "deleted")) {
					props.set("deltaisdeleted", "true");
					setRowId(props, props.get("id"));
				}
				else {
					props.set("deltaisdeleted", "false");
				}
			}
			// The first row with a non-empty delta link parses and caches the token; rows before
			// it keep their own value.
			if (!this.deltaTokenSet) {
				String token = props.get("nextdeltatoken");
				if (!StringUtils.isNullOrEmpty(token)) {
					token = extractDeltaToken(token);
					props.set("nextdeltatoken", token);
				}
			}
			else {
				props.set("nextdeltatoken", this.deltaToken);
			}
		}
		// The base step runs after the delta columns are filled in.
		super.postProcess(props);
	}
	
	private void setRowId(ColumnProperties props, String id) throws MetadataException {
		if (!StringUtils.isNullOrEmpty(id)) {
			if (this.deltaKeyColumns == null) {
				loadKeyColumns();
			}
			// Only a single key column can take the deleted row's id
			if (this.deltaKeyColumns.size() > 1) {
				return;
			}
			props.set(this.deltaKeyColumns.get(0).getName().toLowerCase(), id);
		}
	}
	
	private void loadKeyColumns() throws MetadataException {
		this.deltaKeyColumns = new ColumnInfoList<>();
		for (ColumnInfo col: Checks.getColumns(this.connection, this.query.getTableName())) {
			if (col.isKey()) {
				this.deltaKeyColumns.add(col);
			}
			// Stops at the second key, since only one versus many matters.
			if (this.deltaKeyColumns.size() > 1) {
				break;
			}
		}
	}
	
	@Override
	public String getName() {
		return "";
	}
	
	enum QueryMode {
		
		QUERY_ALL,
		QUERY_CHANGES;
		
	}
	
}
