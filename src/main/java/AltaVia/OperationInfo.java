package AltaVia;

import java.util.Vector;

/**
 * What an operation declares: the columns it takes (a "*" input takes any) and the columns it gives (ColumnDef).
 */
public class OperationInfo
{
	public final Vector inputs = new Vector();
	public final Vector outputs = new Vector();
}
