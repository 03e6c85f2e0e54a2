package AltaVia;

import java.util.Hashtable;

/**
 * Sends a statement's rows to the table with one of the bulk actions that answer no ids (UpsertMultiple,
 * UpdateMultiple, DeleteMultiple), as MultipleCreateHandler sends them with CreateMultiple.
 */
class MultipleOperationHandler extends MultipleCreateHandler {
	private final String message;

	MultipleOperationHandler(Builder builder, String message) {
		super(builder);
		this.message = message;
	}

	@Override
	protected Hashtable getPathMappings() {
		return new Hashtable();
	}

	@Override
	protected String resolveUri(String sUri) throws MetadataException {
		return EdmTypeUtils.resolveUri(sUri, "Microsoft.Dynamics.CRM." + message);
	}
}
