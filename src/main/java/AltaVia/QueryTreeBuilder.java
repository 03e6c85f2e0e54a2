/*
 * Builds a nested grouping of query items: groups hold lists, and each item goes into the
 * innermost open container at the moment it is added. The current group and list are always the
 * last ones created. currentGroup creates a group on demand, so setting a group's end or appending
 * a list works even before any group exists.
 */
package AltaVia;

import java.util.ArrayList;

class QueryTreeBuilder {
    private AttributeSet startNode = null;
    
    private AttributeSet endNode = null;
    
    private ArrayList<QueryGroup> groups;

    /**
     * Items added before any group exists; they belong to no group.
     */
    private ArrayList<QueryItem> leftItems;

    /**
     * Every item in insertion order, whichever container it also went into.
     */
    private ArrayList<QueryItem> allItems;

    public void setStartNode(AttributeSet startNode) {
        this.startNode = startNode;
    }

    public void setEndNode(AttributeSet endNode) {
        this.endNode = endNode;
    }

    public QueryTreeBuilder() {
        groups = new ArrayList<QueryGroup>();
        leftItems = new ArrayList<QueryItem>();
        allItems = new ArrayList<QueryItem>();
    }

    public void addToNewGroup(AttributeSet node) {
        QueryGroup group = createGroup();
        group.setStart(node);
    }

    public void addToCurrentGroup(AttributeSet node) {
        QueryGroup group = currentGroup();
        group.setEnd(node);
    }

    public void addToNewList(AttributeSet node) {
        QueryList list = appendList();
        list.setStart(node);
    }

    public void addToCurrentList(AttributeSet node) {
        QueryList list = lastList();
        list.setEnd(node);
    }

    /**
     * Routing: with no groups yet the item goes to leftItems, a group with no lists takes the item
     * directly, and otherwise the last list of the last group takes it.
     */
    public void addItem(QueryItem node) {
        if (groups.size() == 0) {
            leftItems.add(node);
        } else {
            if (currentGroup().getLists().size() == 0)
                currentGroup().addItem(node);
            else {
                QueryList list = lastList();
                list.addItem(node);
            }
        }
        allItems.add(node);
    }

    private QueryGroup currentGroup() {
        if (groups.size() == 0) {
            return createGroup();
        }
        return groups.get(groups.size() - 1);
    }

    private QueryGroup createGroup() {
        QueryGroup group = new QueryGroup();
        groups.add(group);
        return groups.get(groups.size() - 1);
    }

    /**
     * Returns null when the current group has no lists, so addToCurrentList needs addToNewList to
     * have run for that group first.
     */
    private QueryList lastList() {
        ArrayList<QueryList> lists = currentGroup().getLists();
        if (lists.size() == 0)
            return null;
        return lists.get(lists.size() - 1);
    }

    private QueryList appendList() {
        ArrayList<QueryList> lists = currentGroup().getLists();
        lists.add(new QueryList());
        return lists.get(lists.size() - 1);
    }

}
