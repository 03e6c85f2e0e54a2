/*
 * Checks whether the service defines a message filter for a given message and table, and reports
 * the result with a parallelism hint. The constructor resolves the table's name from its metadata.
 * execute then queries sdkmessagefilters, and a MetadataQuery passes each JSON row under
 * /json/value to handleResult, which marks the lookup supported when a filter id comes back. The
 * outcome is returned as a BulkCapability.
 */
package AltaVia;

import java.util.Hashtable;

public class SdkMessageFilterLookup implements MetadataHandler
{
  //--- Class attributes ---
  FetchSettings context;
  private final String messageName;
  private String tableName;
  /**
   * Only handleResult sets this, and nothing clears it, so it stays true once any row has matched.
   */
  private boolean supported = false;
  private boolean isTestFile;
  /**
   * Replaced by the x-ms-dop-hint response header after a successful read.
   */
  private int dopHint = 1;
  
  //--- Constructor ---
  public SdkMessageFilterLookup( FetchSettings context, String messageName ) 
    throws MetadataException
  {
    this.context = context;
    this.messageName = messageName;
    // A non-empty HTTPTestFile connection property turns on test-file mode, which forces the
    // reported hint to 1.
    this.isTestFile = !StringUtils.isNullOrEmpty(((Connection2) this.context.getProperties( ).get( "connection" )).getProperty("HTTPTestFile"));
    // Get the table name
    Connection2 connection = (Connection2) this.context.getProperties( ).get( "connection" );
    TableName table = ((QueryText) this.context.getProperties( ).get( "query" )).getStatement( ).getTable( );
    TableInfo tableInfo = Checks.findTable(
        connection, table.getCatalog( ),table.getSchema(),table.getName(), true, false );
    // Takes the first non-empty value of other:logicalname, LogicalName and other:entityname, and
    // falls back to the entity lookup; Java evaluates the lookupEntity argument before any of the
    // calls, so the lookup runs even when an earlier attribute is present.
    this.tableName = StringUtils.defaultIfEmpty( 
        tableInfo.getAttribute("other:logicalname"), 
        StringUtils.defaultIfEmpty(
            tableInfo.getAttribute("LogicalName"),
            StringUtils.defaultIfEmpty(
                tableInfo.getAttribute("other:entityname"),
                Checks.lookupEntity( connection, tableInfo.getId( ) ).getProperty( 0 , "other:entityname")
            )
        )
    );
  }
  
  //--- Get methods ---
  public String getTableName(  )
  {
    return this.tableName;
  }
  
  //--- Standard function ---
  public BulkCapability execute( ) throws MetadataException {
    // Request the metadata 
    HttpRequest httpRequest = EdmTypeUtils.createMetadata(
       (Connection2)this.context.getProperties( ).get( "connection" ),
       this.context.getAuthorizationHeader( ),
       "application/json",
       buildFilterUrl( )
    );

    // Create the metadata administrator    
    MetadataQuery metadataQuery = new MetadataQuery(
        this.context.getProperties( ) );
    metadataQuery.setHandler( this );
    
    // Set the valid properties
    metadataQuery.setMappings( buildProperties( ) );
    
    // Create the JSON metadata administrator 
    metadataQuery.setStrict( false );
    metadataQuery.setRootPath( "/json/value" );

    ResponseReader administrator = new ResponseReader(
        httpRequest, metadataQuery );
    MetadataException exception = null;
    // A MetadataException is held rather than thrown, so the reader is still closed and the lookup
    // reports unsupported instead of failing.
    try
    {
      // Process the metadata response
      administrator.read( );
      // Update the dop-hint
      this.dopHint = StringUtils.toInt(administrator.getHeader("x-ms-dop-hint"), 1);
    }
    catch ( MetadataException e )
    {
      // Capture the exception
      exception = e;
    }
    finally
    {
      try
      {
        // Close any resources
        administrator.close( );
      }
      catch ( Exception e )
      {
        // Ignore the error
      }
    }
    
    // Return the result
    return new BulkCapability(
        this.messageName, exception == null && 
        this.supported, this.isTestFile == true ? 1 : this.dopHint );
  }
  
  //--- Utility functions ---
  private Hashtable buildProperties( )
  {
    Hashtable retVal = new Hashtable( );
    // Define the property mapping names
    retVal.put( "/json/value/sdkmessagefilterid", "supported" );
    return retVal;
  }
  
  private String buildFilterUrl(  ) throws MetadataException
  {
    // Prepare the message name query
    StringBuilder queryUrl = new StringBuilder();
    
    // For message Create and table account this gives
    // /sdkmessagefilters?$select=sdkmessagefilterid&$filter=sdkmessageid/name%20eq%20@message%20and%20primaryobjecttypecode%20eq%20@table&@message='Create'&@table='account',
    // with both values bound as OData parameter aliases.
    queryUrl.
      append( "/sdkmessagefilters?" ).
        append( "$select=sdkmessagefilterid" ).
        append( "&$filter=" ).
          append( "sdkmessageid/name%20eq%20@message%20and" +
          "%20primaryobjecttypecode%20eq%20@table" ).
          append( "&@message='" ).append( this.messageName ).
          append( "'" ).
          append( "&@table='" ).append( this.tableName ).
          append( "'" );
    
    // Resolve the query URL with respect to aliases
    return EdmTypeUtils.resolveUri(
        this.context.buildRequestUrl( ), queryUrl.toString( ) );
  }

  @Override
  public void handleResult( MetadataTableWriter result ) 
      throws MetadataException
  {
    // Called for each row, so a single non-empty filter id is enough to mark the lookup supported.
    if( StringUtils.isNullOrEmpty(
        result.getCurrentRow().get("supported") ) == false )
      this.supported = true;
  }
}
