package AltaVia;

import java.io.OutputStream;

/** Calls operations from a keyword: a new input item, the call, and the output the results go to. */
public interface ScriptDriver
{
	ColumnProperties newItem();

	/** Runs the operation with the input and gives the rows it pushes. */
	ColumnProperties[] call(String operation, ColumnProperties input, OutputStream output) throws MetadataException;

	OutputStream getOutput();
}
