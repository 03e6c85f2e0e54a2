package AltaVia;

/**
 * simple structure with two integers
 */
public class IntPair {
    /**
     * Plain mutable fields with no equals or hashCode, so pairs compare by identity.
     */
    int first;
    int second;

    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
