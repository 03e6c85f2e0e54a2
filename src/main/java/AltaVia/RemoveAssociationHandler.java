/*
 * Handles a request to remove an association between an entity in a source table and one reached
 * through a named navigation property. It reads column metadata to find key types and the target
 * table, builds source and destination identifiers in a shared payload map, and sends a
 * ReferenceRequest through the writer. The writer passed to handle supplies both the request
 * values and the transport.
 */
package AltaVia;

public class RemoveAssociationHandler extends BaseHandler implements ProviderMarker, ActionHandler {

    /**
     * Passed to buildEntityUrl for both URLs. It is false unless a subclass sets it.
     */
    protected boolean usesNavigation = false;

    /**
     * @inheritDoc
     */
    @Override
    public String getName() {
        return "";
    }

    /**
     * Prepares the handler and removes the association described by the writer.
     *
     * @param writer MetadataTableWriter to read the request values from.
     */
    @Override
    public void handle(MetadataTableWriter writer) throws MetadataException {
        // prepare runs first so that the settings, parameters and payload used below are ready.
        prepare(writer);

        removeAssociation(writer);
    }

    /**
     * Removes an existing association between two entity sets.
     *
     * @param writer MetadataTableWriter instance to process requests against.
     */
    public void removeAssociation(MetadataTableWriter writer) throws MetadataException {
        this.settings.requireOperation("update,delete", "RemoveAssociation");

        String fromTableName = this.parameters.get("fromtable");
        String fromTableKeyType = "";
        String toTableName = "";
        String toTableKeyType = "";
        String navigationProperty = "";
        boolean toIsNavCol = false;

        ColumnInfo[] cols = Checks.getColumns(this.settings, fromTableName);

        navigationProperty = writer.getString("tonavigationproperty");
        // The loop does not stop early, so when several columns are keys, the last one gives the
        // source key type. Only a navigation column whose internal name equals the requested
        // property sets the target table.
        for (int i = 0 ; i < cols.length ; i++) {
            if (cols[i].isKey()) {
                fromTableKeyType = cols[i].getProperty("other:internaldatatype");
            }
            else if (StringUtils.toBoolean(cols[i].getProperty("other:isnavigation"), false)) {
                if (StringUtils.isEqual(cols[i].getProperty("other:internalcolumnname"), navigationProperty)) {
                    toTableName = cols[i].getProperty("other:navgationreftable");
                    toIsNavCol = StringUtils.toBoolean(cols[i].getProperty("other:naviscollection"), false);
                }
            }
        }

        // Without a matching navigation column there is nothing to remove, so the request fails
        // here.
        if (StringUtils.isNullOrEmpty(toTableName)) {
            throw ExceptionFactory.create("Unable to remove an association on [{0}]. Could not identify a matching EntitySet to reference the existing entity from.", navigationProperty);
        }

        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = payload.get("url");
        }

        String toTableEntitySetUrl = buildEntityUrl(baseUrl, toTableName, writer, usesNavigation);
        String fromTableEntitySetUrl = buildEntityUrl(baseUrl, fromTableName, writer, usesNavigation);

        if (!StringUtils.isNullOrEmpty(toTableName)) {
            cols = Checks.getColumns(this.settings, toTableName);
            // Unlike the source loop, this one stops at the first key column.
            for (int i = 0 ; i < cols.length ; i++) {
                if (cols[i].isKey()) {
                    toTableKeyType = cols[i].getProperty("other:internaldatatype");
                    break;
                }
            }
        }

        // When "convertdatetimetogmt" is true, that value is used. Otherwise the result is
        // whatever "ConvertToGMT" holds.
        boolean convertToGmt = ((this.settings.getBoolean("convertdatetimetogmt", false)) ?
            this.settings.getBoolean("convertdatetimetogmt", false) :
            this.settings.getBoolean("ConvertToGMT", false));

        double odataVersion = getVersion();
        // Stored as text, with any comma replaced by a dot.
        payload.put("odataversion", ("" + getVersion()).replace(',', '.'));

        ColumnCollection keys = Checks.buildParameters(writer, fromTableName, false);
        this.addKeyFields(payload, keys);

        // An explicit UrlId overrides the built source identifier. Otherwise it reads as "<source
        // set URL>(<formatted key>)/", for example "U(K)/".
        if (!StringUtils.isNullOrEmpty(writer.getString("UrlId"))) {
            payload.put("sourceid", writer.getString("UrlId"));
        }
        else {
            payload.put("sourceid", fromTableEntitySetUrl + "(" +
                formatEntityKey(fromTableKeyType, writer.getString("fromid"), odataVersion, "", convertToGmt, getDateTimeFormat(), getDateFormat(), getTimeFormat(), "", true) + ")/");
        }

        payload.put("destinationentityset", navigationProperty);

        // ToUrlId overrides everything. A collection navigation gives "nav(key)" below version 4.0
        // and "<target set URL>(key)/" from 4.0 up. A single-valued navigation gives the bare
        // property name up to 3.0, and any version above that sets no destinationid.
        if (!StringUtils.isNullOrEmpty(writer.getString("ToUrlId"))) {
            payload.put("destinationid", writer.getString("ToUrlId"));
        }
        else if (toIsNavCol && odataVersion < 4.0) {
            payload.put("destinationid", navigationProperty + "(" + formatEntityKey(toTableKeyType, writer.getString("toid"), odataVersion, "", convertToGmt, getDateTimeFormat(), getDateFormat(), getTimeFormat(), "", true) + ")");
        }
        else if (toIsNavCol && odataVersion >= 4.0) {
            payload.put("destinationid", toTableEntitySetUrl + "(" + formatEntityKey(toTableKeyType, writer.getString("toid"), odataVersion, "", convertToGmt, getDateTimeFormat(), getDateFormat(), getTimeFormat(), "", true) + ")/");
        }
        else if (!toIsNavCol && odataVersion <= 3.0) {
            payload.put("destinationid", navigationProperty);
        }

        boolean querying = false;
        QueryText query = (QueryText) writer.getObject("query");
        // For an insert query, no callback handler is passed. Success is instead reported as a
        // single row with Success set to "true".
        if (query != null && query.isInsertQuery()) {
            querying = true;
        }

        ReferenceRequest referenceRequest = new ReferenceRequest();
        writer.send(referenceRequest, payload, querying ? null : this);
        if (querying) {
            writer.setProperty("Success", "true");
            writer.writeRow();
        }
    }

    /**
     * Thin pass-through to KeyFormatter, kept as an instance method so subclasses can override key
     * formatting.
     */
    public String formatEntityKey(String keyType, String key, double oDataVersion, String prefix, boolean convertToGMT, String dateTimeFormat, String dateFormat, String timeFormat, String suffix, boolean single) throws MetadataException {
        return KeyFormatter.formatKey(keyType, key, oDataVersion, prefix, convertToGMT, dateTimeFormat, dateFormat, timeFormat, suffix, single);
    }

    @Override
    public void handle(ColumnProperties cprops) throws MetadataException {
        // Clears the stored request parameters.
        this.parameters.clear();
    }
}
