package AltaVia;

/**
 * A column of a result that a node computes (an aggregate): where its value goes in the result row.
 */
public interface ColumnSource {

    String getTableName();

    /** The index of the column in the result row. */
    int getResultIndex();

    void setResultIndex(int index);

    /** The index of the column in a second (intermediate) row. */
    int getSecondIndex();

    void setSecondIndex(int index);

    /** The columns the source computes. */
    ColumnSource[] asColumns();
}
