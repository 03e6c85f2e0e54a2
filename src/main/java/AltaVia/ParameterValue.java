/*
 * Expression for a named parameter: never constant, typed as any value, and cloned into a new
 * instance with the same name, which getName returns.
 */
package AltaVia;

public class ParameterValue extends MappedExpression {

    private final String name;

    public ParameterValue(String name) {
        this.name = name;
    }

    
    @Override
    protected void copyTo(MappedExpression dstExpr) {}


    @Override
    public boolean isConstant() {
        return false;
    }


    @Override
    public Object clone() {
        return new ParameterValue(name);
    }


    @Override
    public ValueType getValueType() {
        return ValueType.any();
    }

    public String getName() {
        return name;
    }

}
