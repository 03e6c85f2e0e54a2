package AltaVia;

/**
 * The kinds of SortableNode, each with the id that getKind reports.
 */
public enum NodeTypes {
    VALUE(1), SET(2);

    public final Kind kind;

    NodeTypes(int id) {
        kind = new Kind(id);
    }

    public static final class Kind {
        private final int id;

        Kind(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
