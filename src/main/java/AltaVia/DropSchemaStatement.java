/*
 * Runs a DROP SCHEMA statement through the provider, can clear the schema cache afterwards, and
 * counts one update on completion.
 */
package AltaVia;

class DropSchemaStatement extends TableSpecStatement {

   @Override
   public TableSpec execute() throws Exception {
      
      schema = resolveSchema(getProvider(), TableName.builder(catalogName, schemaName, null).build());
      
	  TableSpec result = getProvider().dropSchema(schema, context, options);
	  
	  // A failed cache reset is only logged at level 3, so the drop's result is still returned.
	  if (this.connection.getBooleanProperty(ConnectionProperty.ResetSchemaCacheOnDDL, false)) 
	  {
		  try{ 
			  this.resetSchemaCache(); 
		  } catch (Exception ex) {
		    this.connection.log(3, LogCategory.SCHEMA, "Resetting cache in DROP SCHEMA statement is failed. Error: " + StringUtils.getMessage(ex));
		  }
	  }

	  return result;
  }
   
  @Override
  public void onComplete() throws Exception {
	super.onComplete();
	 
	if(updateCountEnabled){
	  addUpdateCount(1, "DROP SCHEMA");
	}
  }

}
