package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * What altering a table's columns did: the statements run.
 */
public class AlterColumnResult {
    public final List<String> statements = new ArrayList<String>();
}
