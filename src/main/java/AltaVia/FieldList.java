package AltaVia;

/**
 * The columns an INSERT or UPDATE sets, each with its value.
 */
public class FieldList extends ItemList<ColumnAssignment> {
    /**
     * A fixed serial version keeps serialized lists readable while this class's fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
}
