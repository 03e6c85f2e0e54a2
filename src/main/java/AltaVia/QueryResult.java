package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a run: the rows of its query (null when it has none), the rows it affected (-1 when it reports
 * none), and whether the query ran with change tracking. A planned query's result also says what the service
 * evaluates (the conditions, ORDER BY items and filter capabilities it takes, and the OFFSET) and how far its rows
 * answer the query (ResultStatus; Complete until the plan says otherwise).
 */
public class QueryResult {

    private final TableSpec rows;
    private final int updateCount;
    private final boolean changeTracking;
    private ResultStatus status = ResultStatus.Complete;
    private final List<Object> filters = new ArrayList<Object>();
    private final List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
    private final List<FilterCapability> capabilities = new ArrayList<FilterCapability>();
    private boolean offset;

    public QueryResult(TableSpec rows, int updateCount, boolean changeTracking) {
        this.rows = rows;
        this.updateCount = updateCount;
        this.changeTracking = changeTracking;
    }

    public TableSpec getRows() {
        return rows;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public boolean isChangeTracking() {
        return changeTracking;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    /** The conditions of the WHERE the service evaluates. */
    public List<Object> getFilters() {
        return filters;
    }

    /** The ORDER BY items the service evaluates. */
    public List<OrderByItem> getOrderBy() {
        return orderBy;
    }

    /** How the service evaluates the conditions that have a capability of their own (see FilterCapability). */
    public List<FilterCapability> getCapabilities() {
        return capabilities;
    }

    /** Whether the service takes the OFFSET ($skip). */
    public boolean isOffsetPushed() {
        return offset;
    }

    void setOffsetPushed(boolean offset) {
        this.offset = offset;
    }
}
