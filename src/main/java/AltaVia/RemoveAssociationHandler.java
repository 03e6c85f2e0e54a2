package AltaVia;

public class RemoveAssociationHandler extends BaseHandler implements ProviderMarker, ActionHandler {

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
        prepare(writer);

        removeAssociation(writer);
    }

    /**
     * Removes an existing association between two entity sets.
     *
     * @param writer MetadataTableWriter instance to process requests against.
     */
    public void removeAssociation(MetadataTableWriter writer) throws MetadataException {
        this.settings.put("update,delete", "RemoveAssociation");

        String fromTableName = this.parameters.get("fromtable");
        String fromTableKeyType = "";
        String toTableName = "";
        String toTableKeyType = "";
        String navigationProperty = "";
        boolean toIsNavCol = false;

        ColumnInfo[] cols = Checks.getColumns(this.settings, fromTableName);

        navigationProperty = writer.get("tonavigationproperty");
        for (int i = 0 ; i < cols.length ; i++) {
            if (cols[i].isKeyColumn()) {
                fromTableKeyType = cols[i].getAttribute("other:internaldatatype");
            }
            else if (StringUtils.toBoolean(cols[i].getAttribute("other:isnavigation"), false)) {
                if (StringUtils.isEqual(cols[i].getAttribute("other:internalcolumnname"), navigationProperty)) {
                    toTableName = cols[i].getAttribute("other:navgationreftable");
                    toIsNavCol = StringUtils.toBoolean(cols[i].getAttribute("other:naviscollection"), false);
                }
            }
        }

        if (StringUtils.isEmpty(toTableName)) {
            throw ErrorFactory.create("Unable to remove an association on [{0}]. Could not identify a matching EntitySet to reference the existing entity from.", navigationProperty);
        }

        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = payload.get("url");
        }

        String toTableEntitySetUrl = buildEntityUrl(baseUrl, toTableName, writer, usesNavigation);
        String fromTableEntitySetUrl = buildEntityUrl(baseUrl, fromTableName, writer, usesNavigation);

        if (!StringUtils.isEmpty(toTableName)) {
            cols = Checks.getColumns(this.settings, toTableName);
            for (int i = 0 ; i < cols.length ; i++) {
                if (cols[i].isKeyColumn()) {
                    toTableKeyType = cols[i].getAttribute("other:internaldatatype");
                    break;
                }
            }
        }

        boolean convertToGmt = ((this.settings.getBoolean("convertdatetimetogmt", false)) ?
            this.settings.getBoolean("convertdatetimetogmt", false) :
            this.settings.getBoolean("ConvertToGMT", false));

        double odataVersion = getVersion();
        payload.put("odataversion", ("" + getVersion()).replace(',', '.'));

        ColumnCollection keys = Checks.getKeyPairs(writer, fromTableName, false);
        this.addKeyFields(payload, keys);

        if (!StringUtils.isEmpty(writer.get("UrlId"))) {
            payload.put("sourceid", writer.get("UrlId"));
        }
        else {
            payload.put("sourceid", fromTableEntitySetUrl + "(" +
                formatEntityKey(fromTableKeyType, writer.get("fromid"), odataVersion, "", convertToGmt, getServiceName(), getContainer(), getKeySuffix(), "", true) + ")/");
        }

        payload.put("destinationentityset", navigationProperty);

        if (!StringUtils.isEmpty(writer.get("ToUrlId"))) {
            payload.put("destinationid", writer.get("ToUrlId"));
        }
        else if (toIsNavCol && odataVersion < 4.0) {
            payload.put("destinationid", navigationProperty + "(" + formatEntityKey(toTableKeyType, writer.get("toid"), odataVersion, "", convertToGmt, getServiceName(), getContainer(), getKeySuffix(), "", true) + ")");
        }
        else if (toIsNavCol && odataVersion >= 4.0) {
            payload.put("destinationid", toTableEntitySetUrl + "(" + formatEntityKey(toTableKeyType, writer.get("toid"), odataVersion, "", convertToGmt, getServiceName(), getContainer(), getKeySuffix(), "", true) + ")/");
        }
        else if (!toIsNavCol && odataVersion <= 3.0) {
            payload.put("destinationid", navigationProperty);
        }

        boolean querying = false;
        ReferenceQuery query = (ReferenceQuery) writer.getObject("query");
        if (query != null && query.isEnabled()) {
            querying = true;
        }

        ReferenceRequest referenceRequest = new ReferenceRequest();
        writer.send(referenceRequest, payload, querying ? null : this);
        if (querying) {
            writer.set("Success", "true");
            writer.flush();
        }
    }

    public String formatEntityKey(String keyType, String key, double oDataVersion, String returnType, boolean convertToGMT, String serviceName, String apiContainer, String keySuffix, String parentKeyPredicate, boolean checkGuid) throws MetadataException {
        return EntityKeyFormatter.format(keyType, key, oDataVersion, returnType, convertToGMT, serviceName, apiContainer, keySuffix, parentKeyPredicate, checkGuid);
    }

    @Override
    public void handle(ColumnProperties cprops) throws MetadataException {
        this.parameters.clear();
    }
}
