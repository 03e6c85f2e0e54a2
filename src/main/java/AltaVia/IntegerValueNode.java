/*
 * A value node that also carries a separate int and a null flag for accessor callers.
 */
package AltaVia;

public class IntegerValueNode extends ValueNode implements ValueAccessor {

    private int value;

    public IntegerValueNode(Object value) {
        // Uses -99 as the int and marks the node non-null.
        this(value, -99, false);
    }

    public IntegerValueNode(Object value, int intValue, boolean isNull) {
        super(value, isNull);
        this.value = intValue;
    }

    @Override
    public int getIntValue() {
        return this.value;
    }

    protected IntegerValueNode copyWith(int intValue, boolean isNull) {
        // Only a non-null node may be copied. The copy keeps this node's value object but takes
        // the new int and null flag.
        Checks.require(!this.isNull(), "When copied, the value must be not null");
        return new IntegerValueNode(this.getValue(), intValue, isNull);
    }

}
