/*
 * Reports column metadata while treating a fixed list of column names as date-time literal
 * columns. execute first configures the provider from the connection, then fetches the entities.
 * If a TableName input is given, it then narrows the produced rows to that table. configureQuery
 * switches paging off before the base class builds the query.
 */
package AltaVia;

import java.util.ArrayList;

public class ModifiedDateColumns extends BaseMetadataProvider implements ProviderMarker {
    @Override
    public void configure(MetadataTableWriter client) throws MetadataException {
        // Reads the useetags connection setting, passing true as the fallback, before the handler
        // is attached.
        this.useETags = ((Connection2) client.getObject("connection")).getBoolean("useetags", true);
        super.initWithHandler(client, new DynamicsConnectionHandler());
    }

    /** Runs the columns operation: the columns of the table named by the "TableName" input (of every table when none is named). */
    public void execute(MetadataTableWriter client) throws MetadataException {
        // configure must run before the entity fetch so that the ETag flag and handler are in
        // place.
        configure(client);
        new Dynamics365Config(client).fetchEntities();
        // A missing TableName leaves every row in place; otherwise the name is first resolved
        // through Checks.tableName, and then rows whose TableName differs from it ignoring case
        // are removed. For example, "Accounts" keeps rows whose TableName is "accounts".
        String table = client.getString("TableName") == null ? null : Checks.tableName((Connection2) client.getObject("connection"), client.getString("TableName"));
        if (table != null)
            client.getRows().removeIf(row -> !table.equalsIgnoreCase(row.get("TableName")));
    }

    @Override
    protected void configureQuery(QueryOptions query) throws MetadataException {
        // Set before delegating so that the base configuration sees paging already disabled.
        query.supportsPaging = false;
        super.configureQuery(query);
    }

    @Override
    protected void addDateColumns(ArrayList<DateColumn> result) {
        // Every name below gets the same Literal kind and DATE_TIME type, in this order. A column
        // from this list is treated as a date-time column only when a table actually has a column
        // of that name; to add one, append another entry of the same shape.
        result.add(new DateColumn("ModifiedDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("SKS_EFT_AcctModifiedDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("ModifiedDateTime1", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("PlannedOrderModifiedDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("ModifiedDT", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("OrderModifiedDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("PurchaseOrderResponseLastModificationDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("ModifiedOn", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("ModifyDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("LastUpdateDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("UndiscountedCashFlowLastUpdatedDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("RecoverableAmountLastUpdatedDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("DateUpdated", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("ModifiedTimestamp", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("AccountEntryModifiedDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("SysModifiedDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("LastModifiedDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("LastModifiedOn", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("LastUpdatedDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("MostRecentModifiedDate", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("System_ModifiedDateTime", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("SysRowVersionNumber", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("SysRecVersion", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
        result.add(new DateColumn("SysRowVersion", ColumnKind.ValueKind.Literal, DateType.DATE_TIME));
    }
}
