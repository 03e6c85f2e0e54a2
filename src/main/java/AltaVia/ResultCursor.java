package AltaVia;

/**
 * A cursor over the rows of a query result that can also move back, jump to a row and go on to the next result.
 */
public interface ResultCursor extends TableSpec {

  boolean previous() throws Exception;

  /** Moves to the row of that (1-based) number. */
  boolean absolute(int row) throws Exception;

  /** Goes on to the next result of the statement; false when there is none. */
  boolean nextResult() throws Exception;

  boolean isUpdatable();
}
