/*
 * Statement handler for a create-multiple request: the statement comes straight from the query
 * text, and the URI resolves against a fixed action name.
 */
package AltaVia;

import java.util.Hashtable;
import java.util.Vector;

class MultipleCreateHandler extends StatementBase {

	protected MultipleCreateHandler(Builder builder) {
		super(builder);
	}

	@Override
	protected SqlStatement createStatement(QueryText queryText) {
		return queryText.getStatement();
	}
	
	@Override
	protected java.util.Hashtable getPathMappings() {
		Hashtable mappings = new Hashtable();
		// Results under /json/Ids map to idColumn; this is the only path mapping.
		mappings.put("/json/Ids", idColumn);
		return mappings;
	}
	
	@Override
	protected String resolveUri(String sUri) throws MetadataException {
		return EdmTypeUtils.resolveUri(sUri, "Microsoft.Dynamics.CRM.CreateMultiple");
	}

	@Override
	protected Vector<ColumnProperties> getRows() {
		return null;
	}
	
}
