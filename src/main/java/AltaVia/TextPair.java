/*
 * Holds two strings that start empty, and counts as complete only when both are non-empty.
 */
package AltaVia;

public class TextPair extends BaseNode {
    private String first = "";
    private String second = "";

    public void setFirst(String value) {
        first = value;
    }

    public void setSecond(String value) {
        second = value;
    }

    public void clear() {
        first = "";
        second = "";
    }

    public boolean isComplete() {
        // Setting either value to null also makes the pair incomplete.
        return !StringUtils.isNullOrEmpty(first)
                && !StringUtils.isNullOrEmpty(second);
    }
}
