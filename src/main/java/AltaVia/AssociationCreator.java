package AltaVia;

/**
 * Creates a navigation reference between one entity (row in a table) and another. Searches for a navigation property using the given navigation
 * property name and uses the EntitySet referenced in the metadata to perform the association.
 */
public class AssociationCreator extends BaseOperation implements ProviderMarker, CloseableStep
{
    protected boolean skipNulls = false;
    protected boolean useAliases = true;
    protected String elementType = "";

    /**
     * Return the prefix, i.e. empty string.
     *
     * @return returns prefix.
     */
    @Override
    public String getPrefix()
    {
        return "";
    }

    /**
     * Executes association.
     *
     * @param target column properties object.
     *
     * @throws MetadataException error creating association.
     */
    @Override
    public void execute(MetadataTableWriter target) throws MetadataException
    {
        prepare(target);
        createAssociation(target);
    }

    /**
     * Creates association.
     *
     * @param target target column properties object.
     *
     * @throws MetadataException metadata error creating association.
     */
    public void createAssociation(MetadataTableWriter target) throws MetadataException
    {
        // This is checked before any metadata is read.
        connection.requireOperation("insert,update", "CreateAssociation");
        String sourceTableName = source.getString("fromtable");
        ColumnInfo[] infos = Checks.getColumns(connection, sourceTableName);
        String pkType = "";
        String tableNameRef = "";
        String entitySet = "";

        entitySet = target.getString("tonavigationproperty");

        boolean multi = false; //is toNavigationProperty multiple associations or an individual association

        // This is one pass over the source columns. A key column sets pkType, and the last key
        // column wins. A navigation column whose internal name matches tonavigationproperty gives
        // the referenced table and tells whether it is a collection.
        for (int i = 0; i < infos.length; i++)
        {
            if (infos[i].isKey())
            {
                pkType = infos[i].getProperty("other:internaldatatype");
            }
            else if (StringUtils.toBoolean(infos[i].getProperty("other:isnavigation"), false) &&
                     StringUtils.equalsIgnoreCase(infos[i].getProperty("other:internalcolumnname"), entitySet))
            {
                tableNameRef = infos[i].getProperty("other:navgationreftable");
                multi = StringUtils.toBoolean(infos[i].getProperty("other:naviscollection"), false);
                continue;
            }
        }

        // The url parameter is used only when no base URL is set yet.
        if (StringUtils.isNullOrEmpty(baseUrl))
        {
            baseUrl = parameters.getValue("url");
        }

        // Without a matching navigation column there is no table for the destination entity.
        if (StringUtils.isNullOrEmpty(tableNameRef))
        {
            throw ExceptionFactory.create("Unable to perform an association on [{0}]. " +
                                            "Could not identify a matching EntitySet to reference the existing entity from.",
                                            entitySet);
        }

        //Set Source & Target Url to baseUrl, prepend Url if one is needed.
        String destinationUrl = useAliases ? resolveTableUrl(baseUrl, tableNameRef, target, skipNulls) : baseUrl + tableNameRef;

        // With aliases off, table names are joined straight onto baseUrl.
        String sourceUrl = useAliases ? resolveTableUrl(baseUrl, sourceTableName, target, skipNulls) : baseUrl + sourceTableName;

        try
        {
            // The key type of the referenced table formats toid. If that table's columns cannot be
            // read, shown by this exact message, the key is treated as Edm.String. Any other
            // metadata error is thrown on.
            infos = Checks.getColumns(connection, tableNameRef);
            for (int idx = 0; idx < infos.length; idx++)
            {
                if (infos[idx].isKey())
                {
                    elementType = infos[idx].getProperty("other:internaldatatype");
                    break;
                }
            }
        }
        catch (MetadataException ex)
        {
            if (StringUtils.equalsIgnoreCase(StringUtils.getMessage(ex), Messages.format("Unable to retrieve columns for table [{0}].", tableNameRef)))
            {
                elementType = "Edm.String";
            }
            else
            {
                throw ex;
            }
        }

        // convertdatetimetogmt wins when true. ConvertToGMT is read only when it is false.
        boolean convertToGMT = connection.getBoolean("convertdatetimetogmt", false) ?
            connection.getBoolean("convertdatetimetogmt", false) : connection.getBoolean("ConvertToGMT", false);

        //Add Version Info
        double vers = getODataVersion();
        // Commas become dots so the version always uses '.' as the decimal separator.
        parameters.setValue("odataversion", (getODataVersion() + "").replace(',', '.'));

        mergeParameters(parameters, Checks.buildParameters(target, sourceTableName, skipNulls));

        // An explicit UrlId is used as is. Otherwise the id is built as sourceUrl + "(" +
        // formatted key + ")/".
        if (!StringUtils.isNullOrEmpty(target.getString("UrlId")))
            parameters.setValue("sourceid", target.getString("UrlId"));
        else
        {
            String entityId = buildEntityUrl(pkType, target.getString("fromid"), vers, "", convertToGMT,
                    getDateTimeFormat(), getDateFormat(), getTimeFormat(), "", true);
            parameters.setValue("sourceid", sourceUrl + "(" + entityId + ")/");
        }

        parameters.setValue("destinationentityset", entitySet);

        // The destination follows the same rule as the source, using ToUrlId, toid and the
        // referenced table's key type.
        if (!StringUtils.isNullOrEmpty(target.getString("ToUrlId")))
            parameters.setValue("destinationid", target.getString("ToUrlId"));
        else
        {
            String entityId = buildEntityUrl(elementType, target.getString("toid"), vers, "", convertToGMT,
                    getDateTimeFormat(), getDateFormat(), getTimeFormat(), "", true);
            parameters.setValue("destinationid", destinationUrl + "(" + entityId + ")/");
        }

        // An explicit httpmethod is upper-cased. Otherwise a single-valued navigation uses PUT,
        // and a collection leaves the method unset.
        if (!StringUtils.isNullOrEmpty(target.getString("httpmethod")))
        {
            parameters.setValue("method", target.getString("httpmethod").toUpperCase());
        }
        else if (!multi)
        {
            parameters.setValue("method", "PUT");
        }

        QueryText query = (QueryText) target.getObject("query");

        // For an insert query no callback is passed. Instead one row with Success=true is written
        // here.
        boolean queryInserter = query != null && query.isInsertQuery();
        target.submit(new CreateAssociationCommand(), parameters,
                        queryInserter ? null : this);

        if (queryInserter)
        {
            target.setProperty("Success", "true");
            target.writeRow();
        }
    }

    /**
     * Formats an entity key value for use in an entity url.
     * @param keyType the key type.
     * @param keyValue the key value.
     * @param vers the version.
     * @param prefix the prefix.
     * @param convertToGMT if datetime value must be converted to GMT.
     * @param dateTimeFormat the datetime format.
     * @param dateFormat the date format.
     * @param timeFormat the time format.
     * @param suffix the suffix.
     * @param single if value is single.
     *
     * @return formatted key as string.
     *
     * @throws MetadataException metadata error formatting the key.
     */
    public String buildEntityUrl(String keyType, String keyValue, double vers, String prefix, boolean convertToGMT,
            String dateTimeFormat, String dateFormat, String timeFormat, String suffix, boolean single) throws MetadataException
    {
        return KeyFormatter.formatKey(keyType, keyValue, vers, prefix,
                convertToGMT, dateTimeFormat, dateFormat, timeFormat, suffix, single);
    }

    /**
     * Closes column properties object.
     * @param target column properties object.
     *
     * @throws MetadataException error closing column properties object.
     */
    @Override
    public void close(ColumnProperties target) throws MetadataException
    {
        source.close();
    }
}
