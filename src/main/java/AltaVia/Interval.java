package AltaVia;

/**
 * The unit part of an <code>INTERVAL n UNIT</code> expression.
 */
public class Interval {

    private final IntervalUnit unit;

    public Interval(IntervalUnit unit) {
        this.unit = unit;
    }

    public IntervalUnit getUnit() {
        return unit;
    }
}
