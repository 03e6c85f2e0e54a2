/*
 * Models one node of a tree that is addressed by path steps. Nodes keep a parent link and two-way
 * sibling links. select resolves a PathStep one segment at a time: it matches names without regard
 * to case, can narrow the match with a bracketed filter (a position, last(), or an attribute
 * test), and recurses into the chosen child while the step reports more segments. getPath does the
 * reverse and builds a "/name[index]" path from the root. In this class the child, name and
 * attribute accessors return empty defaults.
 */
package AltaVia;

class PathNode extends BaseNode {

    /**
     * Read by ".." steps and by getPath; it is null at the root.
     */
    private PathNode parent = null;
    private PathNode nextSibling = null;
    private PathNode prevSibling = null;

    public PathNode() { }

    public PathNode getParent() {
        return parent;
    }

    public void setParent(PathNode node) {
        parent = node;
    }

    /**
     * This class reports no children, so select's child searches end at null unless these
     * accessors return real children.
     */
    public int getChildCount() {
        return 0;
    }

    public PathNode getFirstChild() {
        return null;
    }

    public PathNode getLastChild() {
        return null;
    }

    public String getName() {
        return "";
    }

    public String getPrefix() {
        return "";
    }

    public int getPosition() {
        return 0;
    }

    public PathNode getNextSibling() {
        return nextSibling;
    }

    /**
     * Only this node and the given one are linked both ways. Their former neighbours keep their
     * old links, so callers must relink them.
     */
    public void setNextSibling(PathNode sibling) {
        nextSibling = sibling;
        if(sibling != null) sibling.prevSibling = this;
    }

    public void setPrevSibling(PathNode sibling) {
        prevSibling = sibling;
        if(sibling != null) sibling.nextSibling = this;
    }

    public void detach(PathNode child) {
    }

    public void insertChild(PathNode child, int position) {
    }

    public AttributeSet getMetadata() {
        return null;
    }

    public AttributeSet getAttributes() {
        return null;
    }

    /**
     * Compares the attribute's value with text, ignoring case. It is false when the node has no
     * attribute set or no attribute of that name.
     */
    public boolean matchesAttribute(String name, String text) {
        AttributeSet attributes = getAttributes();
        if (attributes == null) return false;

        Attribute attribute = attributes.getAttribute(name);
        if (attribute == null) return false;

        return(text.equalsIgnoreCase(attribute.getValue()));
    }

    /**
     * Same as matchesAttribute, except that a null text accepts the attribute with any value once
     * it exists.
     */
    public boolean matchesAttributeOrAny(String name, String text) {
        AttributeSet attributes = getAttributes();
        if (attributes == null) return false;

        Attribute attribute = attributes.getAttribute(name);
        if (attribute == null) return false;

        if(text == null) return true; // any
        return text.equalsIgnoreCase(attribute.getValue());
    }

    /**
     * A null, empty or "*" name is a wildcard. Otherwise the name must equal this node's name or
     * prefix, ignoring case.
     */
    public boolean matchesName(String name) {
        if(name == null || name.length() == 0 || name.equals("*")) return true;
        if(name.equalsIgnoreCase(getName())) return true;
        return name.equalsIgnoreCase(getPrefix());
    }

    /**
     * With fromParent true, the step tests this node itself and only rejects it or keeps it. With
     * fromParent false, it searches this node's children for the segment. A segment may be ".",
     * "..", "name", or "name[filter]". It returns null when nothing matches or the segment is
     * malformed.
     */
    public PathNode select(PathStep step, boolean fromParent) {

        PathNode result = null;
        String name = step.getName();

        int offset, endOffset;
        String filter = "";

        // Special cases for "." and ".."
        if(name.equals(".")) {
            result = this;
        }
        else if(name.equals("..")) {
            result = parent;
        }
        else {

            // Get the filter out of "name[filter]"
            offset = 0;
            endOffset = 0;

            // Splits "name[filter]". For example, "item[ 2 ]" gives name "item" and filter "2". A
            // missing "]" or any non-blank text after it rejects the segment.
            if((offset = name.indexOf("[")) > -1) {
                endOffset = name.indexOf("]", offset);
                if(endOffset < 0) return null;
                filter = name.substring(offset + 1, endOffset).trim();
                String fullName = name;
                name = name.substring(0, offset).trim();

                if(endOffset + 1 < fullName.length()) {
                    if(fullName.substring(endOffset + 1).trim().length() > 0) return null;
                }
            }

            // The name is checked only when testing this node; an empty name never rejects it.
            if(name.length() > 0 && fromParent) {
                if(!matchesName(name)) return null;
            }

            // Filters apply only when this node has children. With no children, the plain-name
            // branch below runs instead, and that search finds nothing.
            if(filter.length() > 0 && getFirstChild() != null) {
                if(isNumeric(filter)) {

                    int number = parseInt(filter);
                    // The bound is the total child count, not the count of matching names. The
                    // loop then counts only matching children. For children a, b, a and "a[2]":
                    // the first a takes number to 1, b is skipped, and the second a takes it to 0,
                    // so the third child is chosen. Too few matches leave current null.
                    if(number < 1 || number > getChildCount()) return null;

                    if(!fromParent) {
                        PathNode current = getFirstChild();
                        while(current != null) {
                            if(current.matchesName(name)) number--;
                            if(number == 0) break;
                            current = current.nextSibling;
                        }
                        result = current;
                    }
                    else {
                        // A node tested against itself can only be the first match.
                        if(number != 1) return null;
                    }

                }
                else if(filter.startsWith("@")) {

                    // Match children by attribute value

                    PathNode current = null;
                    String attribute = "";
                    String value = "";

                    // The "> 1" test requires at least one character between "@" and "=".
                    if((offset = filter.indexOf("=", 1)) > 1) {
                        attribute = filter.substring(1, offset).trim();
                        offset++;

                        endOffset = filter.length() - 1;

                        // Skip the quotes around the value
                        char quote = filter.charAt(endOffset);
                        if(quote == 0x22 || quote == 0x27) {
                            while(offset < endOffset && filter.charAt(offset) == quote) {
                                offset++;
                            }
                        }

                        char closingQuote = quote;
                        if(closingQuote == 0x22 || closingQuote == 0x27) {
                            quote = filter.charAt(endOffset);
                            while(endOffset >= offset && filter.charAt(endOffset) == quote) {
                                endOffset--;
                            }
                        }

                        value = filter.substring(offset, endOffset + 1).trim();
                    }
                    else {
                        // Without "=", the value stays empty, so only an attribute whose value is
                        // empty text matches.
                        attribute = filter.substring(1).trim();
                    }

                    if(!fromParent) {
                        current = getFirstChild();
                        while(current != null) {
                            if(current.matchesName(name)) {
                                if(current.matchesAttribute(attribute, value)) {
                                    break;
                                }
                            }
                            current = current.nextSibling;
                        }
                        result = current;
                    }
                    else {

                        if(!matchesAttribute(attribute, value)) return null;

                    }
                }
                else if(filter.startsWith("last()")) {

                    // Find the last occurrence of the specified child node

                    offset = 0;

                    int fromLast = 0;
                    PathNode current = null;

                    // Optional "last()-n" offset
                    if((offset = filter.indexOf("-")) > -1) {

                        filter = filter.substring(offset + 1).trim();
                        if(!isNumeric(filter)) return null;
                        fromLast = parseInt(filter);
                    }

                    current = getLastChild();
                    while(current != null) {
                        if(current.matchesName(name)) {
                            if(fromLast == 0) break;
                            fromLast--;
                        }
                        current = current.prevSibling;
                    }
                    result = current;

                }
                else {

                    offset = 0;
                    endOffset = 0;

                    PathNode current = null;
                    String attribute = "";
                    String value = "";

                    // First find what we're comparing against and the separator if it exists

                    if((offset = filter.indexOf("=")) > 0) {
                        attribute = filter.substring(0, offset).trim();

                        offset++;

                        endOffset = filter.length() - 1;

                        // Skip the quotes around the value
                        char quote = filter.charAt(endOffset);
                        if(quote == 0x22 || quote == 0x27) {
                            while(offset < endOffset && filter.charAt(offset) == quote) {
                                offset++;
                            }
                        }

                        char closingQuote = quote;

                        if(closingQuote == 0x22 || closingQuote == 0x27) {
                            quote = filter.charAt(endOffset);
                            while(endOffset >= offset && filter.charAt(endOffset) == quote) {
                                endOffset--;
                            }
                        }
                        value = filter.substring(offset, endOffset + 1).trim();
                    }
                    else {
                        attribute = filter.trim();
                        value = null;
                    }

                    if(!fromParent) {
                        current = getFirstChild();
                        while(current != null) {
                            if(current.matchesName(name)) {
                                if(current.matchesAttributeOrAny(attribute, value)) {
                                    break;
                                }
                            }
                            current = current.nextSibling;
                        }
                        result = current;
                    }
                    else {
                        if(!matchesAttributeOrAny(attribute, value)) return null;
                    }
                }
            }
            else {
                if(!fromParent) {
                    PathNode current = getFirstChild();
                    while(current != null) {
                        if(current.matchesName(name)) {
                            break;
                        }
                        current = current.nextSibling;
                    }
                    result = current;
                }
            }
        }

        // Once this node passes its checks, it is the result, replacing anything set above.
        if(fromParent) result = this;

        // Continue with the next step of the path
        if(step.moveNext() && result != null) {
            return result.select(step, false);
        }

        return result;
    }

    /**
     * Built from the root down. For example, the third of children x, y, x yields ".../x[2]",
     * because the index counts same-named siblings up to and including this node. A node without a
     * parent gives "".
     */
    public String getPath() {
        if(parent != null) {
            return parent.buildPath(this);
        }
        return "";
    }

    /**
     * If child is not found among this node's children, only this node's own path is returned.
     */
    protected String buildPath(PathNode child) {
        int i = 0;
        String path = getPath();
        String name = child.getName();

        PathNode cursor = getFirstChild();
        while(cursor != null) {
            if(name.equalsIgnoreCase(cursor.getName())) i++;
            if(cursor == child) return path + "/" + name + "[" + i + "]";
            cursor = cursor.getNextSibling();
        }
        return path;
    }

    /**
     * An empty string passes, because the loop never runs.
     */
    private static boolean isNumeric(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            if(!Character.isDigit(s.charAt(i))) return(false);
        }
        return(true);
    }

    /**
     * Adds decimal digits from left to right. For example, "42" gives 4 * 10 + 2 = 42. Callers
     * test the string with isNumeric first.
     */
    private static int parseInt(String s) {
        int result = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            result = (result * 10) + (s.charAt(i) - 0x30);
        }
        return(result);
    }

}
