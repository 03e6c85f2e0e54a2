package AltaVia;

/**
 * A rewrite the optimizer asks for, with its argument (for a join inversion, the TablePair to swap).
 */
public class OptimizationRequest {

    private final Object argument;

    public OptimizationRequest(Object argument) {
        this.argument = argument;
    }

    public Object getArgument() {
        return argument;
    }
}
