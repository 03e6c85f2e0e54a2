/*
 * A set of SortableNode keys stored in a TreeMap ordered by NodeComparator, with one shared marker
 * as every value. For a VARCHAR set, add and contains replace each non-wildcard node with an
 * IntegerValueNode of its converted default value. Membership therefore goes by that converted
 * value. The set itself also acts as a SortableNode whose setters do nothing and whose compareWith
 * always returns 0.
 */
package AltaVia;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

//Set of nodes kept sorted by the node comparator.
class OrderedNodeSet extends TreeMap<SortableNode, Object> implements SortableNode
    {
    /**
     * Shared value for every entry; only the keys carry data.
     */
    private static Object PRESENT = new Object();
    private int type;
    private QueryContext context;

    public OrderedNodeSet(int type, QueryContext context)
        {
        super(new NodeComparator(context));
        this.type = type;
        this.context = context;
        }

    public boolean contains(SortableNode value)
        {
        if(this.type == java.sql.Types.VARCHAR && !value.isSingleWildcard())
            {
            // Must convert exactly as key does, or a node added to a VARCHAR set would not be
            // found again.
            value = new IntegerValueNode(this.context.getConverter(
                false).convert(value.getDefault()));
            }
        return containsKey(value);
        }

    public boolean add(SortableNode node)
        {
        // A node already present, after conversion, leaves the map unchanged and gives false.
        if(contains(node))
            {
            return false;
            }
        put(key(node), PRESENT);
        return true;
        }

    // The node as the set keeps it: a VARCHAR set keeps the converted value, as contains looks it up.
    private SortableNode key(SortableNode node)
        {
        if(this.type == java.sql.Types.VARCHAR && !node.isSingleWildcard())
            {
            return new IntegerValueNode(this.context.getConverter(false).convert(node.getDefault()));
            }
        return node;
        }

    @Override
    public Object getDefault()
        {
        // Do nothing
        return null;
        }

    @Override
    public void setValue(Object value)
        {
        // Do nothing
        }

    @Override
    public void setFlag(Object value)
        {
        // Do nothing
        }

    @Override
    public boolean isSingleWildcard()
        {
        // True only when the set holds exactly one node and that node is a wildcard. The loop
        // returns on its first key, and an empty set falls through to false.
        boolean single = size() == 1;

        for(SortableNode n: keySet())
            {
            return single && n.isSingleWildcard();
            }
        return false;
        }

    public boolean isFirstWildcard()
        {
        // NodeComparator sorts wildcards first, so the first key is a wildcard whenever the set
        // holds one.
        for(SortableNode n: keySet())
            {
            return n.isSingleWildcard();
            }
        return false;
        }

    @Override
    public int compareWith(SortableNode other, QueryContext ctx)
        {
        return 0;
        }

    // Returns the kind...
    @Override
    public int getKind()
        {
        return NodeTypes.SET.kind.getId();
        }

    // Returns the code...
    @Override
    public int getCode()
        {
        return -99;
        }

    // Helper class to compare nodes...
    public static class NodeComparator implements Comparator
        {
        private QueryContext context;

        public NodeComparator(QueryContext c)
            {
            this.context = c;
            }

        public int compareNodes(SortableNode o1, SortableNode o2)
            {
            if(o1.isSingleWildcard())
                {
                // Two wildcards compare equal, so a set keeps at most one. A wildcard on the left
                // sorts before any other node.
                return o2.isSingleWildcard() ? 0 : Integer.MIN_VALUE + 1;
                }
            // A wildcard on the right sorts the left node after it; two non-wildcards are ordered
            // by compareWith with the saved context.
            return o2.isSingleWildcard() ? Integer.MAX_VALUE : o1.compareWith(o2, this.context);
            }

        @Override
        public int compare(Object o1, Object o2)
            {
            return compareNodes((SortableNode) o1,
                (SortableNode) o2);
            }
        }
    }
