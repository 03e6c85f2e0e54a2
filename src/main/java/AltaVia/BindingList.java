package AltaVia;

import java.util.ArrayList;

/**
 * The columns of a statement whose values bind the entity to others (navigation columns, written as odata.bind).
 */
public class BindingList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
}
