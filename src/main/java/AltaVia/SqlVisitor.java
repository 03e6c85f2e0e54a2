package AltaVia;

/**
 * Visits parsed statements (see SqlStatement.accept), e.g. to check them before they run.
 */
public interface SqlVisitor {
}
