package AltaVia;

/**
 * An option of a statement's WITH clause: <code>name = value</code>.
 */
public class StatementOption {

    private final String name;
    private final MappedExpression value;

    public StatementOption(String name, MappedExpression value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public MappedExpression getValue() {
        return value;
    }
}
