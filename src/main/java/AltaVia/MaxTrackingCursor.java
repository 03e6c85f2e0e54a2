/*
 * Wraps a TableSpec, passing every call through to it, and while next advances, records the
 * largest value seen in the column named by options.modifiedDateColumn. The constructor finds that
 * column and its SQL type from the wrapped columns; if no column matches, nothing is tracked and
 * getMaxValue stays null. How values are compared depends on the column type, and date values are
 * converted to DateValue or DateTimeValue first. reset does not clear the recorded maximum.
 */
package AltaVia;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

public class MaxTrackingCursor
        implements TableSpec {
    private AlterOptions options;
    private TableSpec delegate;
    private ColumnInfo[] columns;
    private Object maxValue;
    /**
     * -1 means no column matched, which turns tracking off.
     */
    private int columnIndex = -1;
    /**
     * Stays TIMESTAMP when no column matched.
     */
    private int columnType = Types.TIMESTAMP;

    public MaxTrackingCursor(TableSpec delegate, AlterOptions info) throws Exception {
        this.delegate = delegate;
        this.options = info;
        this.resolveColumnIndex();
        this.resolveColumnType();
    }

    @Override
    public boolean isOpen() throws Exception {
        return this.delegate.isOpen();
    }

    @Override
    public boolean next() throws Exception {
        boolean rval = this.delegate.next();
        // The tracked column is read only when the delegate actually moved to a row.
        if ((this.columnIndex > -1) && rval == true) {
            this.updateMax(this.delegate.getObjectRange(this.columnIndex, this.columnType));
        }
        return rval;
    }

    @Override
    public boolean isNullAt(int columnIndex) throws Exception {
        return this.delegate.isNullAt(columnIndex);
    }

    @Override
    public void reset() throws Exception {
        this.delegate.reset();
    }

    @Override
    public ColumnInfo[] getColumns() throws Exception {
        // The first result from the delegate is cached and returned from then on.
        if (this.columns == null) {
            this.columns = this.delegate.getColumns();
        }
        return this.columns;
    }

    @Override
    public Object getObject(int colId) throws Exception {
        return this.delegate.getObject(colId);
    }

    @Override
    public Object getObjectRange(int colId, int sqlType) throws Exception {

        return this.delegate.getObjectRange(colId, sqlType);
    }

    @Override
    public int getRowCount() {
        return this.delegate.getRowCount();
    }

    @Override
    public int getCursorPosition() throws Exception {
        return this.delegate.getCursorPosition();
    }

    @Override
    public void setMonitor(StatementMonitor listener) {
        this.delegate.setMonitor(listener);
    }

    public Object getMaxValue() {
        return this.maxValue;
    }

    private void resolveColumnType() throws Exception {
        if (this.columnIndex > -1) {
            this.columnType = this.delegate.getColumns()[this.columnIndex].getDataType();
        }
    }

    private void resolveColumnIndex()
            throws Exception {
        ColumnInfo[] cinfo = this.delegate.getColumns();
        int i = 0;
        while (i < cinfo.length) {
            // For each column the label is checked before the name, both ignoring case, and the
            // earliest column matching either one wins; "updated" matches a column labelled
            // UPDATED.
            if ((cinfo[i].getLabel() != null) && (StringUtils.equalsIgnoreCase(this.options.modifiedDateColumn, cinfo[i].getLabel()))) {
                this.columnIndex = i;
                break;
            }
            if (StringUtils.equalsIgnoreCase(this.options.modifiedDateColumn, cinfo[i].getName())) {
                this.columnIndex = i;
                break;
            }
            ++i;
        }
    }

    private void updateMax(Object value) throws MetadataException {
        // Null cells never change the maximum.
        if (value == null) {
            return;
        }
        // DATE values become DateValue and Timestamp values become DateTimeValue, so the
        // comparisons below can cast to those types.
        if (this.columnType == Types.DATE) {
            value = DateValue.valueOf((Date) value);
        } else if (value instanceof Timestamp) {
            value = new DateTimeValue((Timestamp) value);
        }
        // The first non-null value is taken as is.
        if (this.maxValue == null) {
            this.maxValue = value;
            return;
        }
        if (this.columnType == Types.TIMESTAMP) {
            if (((DateTimeValue) value).compareTo((DateTimeValue) this.maxValue) > 0) {
                this.maxValue = value;
            }
        } else if (this.columnType == Types.DATE) {
            if (((DateValue) value).compareTo((DateValue) this.maxValue) > 0) {
                this.maxValue = value;
            }
        } else if (this.columnType == Types.BIGINT) {
            if (((Long) value).longValue() > ((Long) this.maxValue).longValue()) {
                this.maxValue = value;
            }
        } else if (this.columnType == Types.INTEGER) {
            if (((Integer) value).intValue() > ((Integer) this.maxValue).intValue()) {
                this.maxValue = value;
            }
        } else if (this.columnType == Types.VARCHAR) {
            String svalue = (String) value;
            String sMaxValue = (String) this.maxValue;
            // Hex strings compare as text only when both have the same length, so "0x0100" beats
            // "0x00FF", while strings of different lengths never replace the maximum.
            if ((svalue.startsWith("0x")) && (sMaxValue.startsWith("0x"))) {
                if ((svalue.length() == sMaxValue.length()) && (svalue.compareTo(sMaxValue) > 0)) {
                    this.maxValue = value;
                }
            } else if ((StringUtils.isNumeric(svalue)) && (StringUtils.isNumeric(sMaxValue))) {
                long n = StringUtils.toLong(svalue, Long.MIN_VALUE);
                long M = StringUtils.toLong(sMaxValue, Long.MIN_VALUE);
                if (n > M) {
                    this.maxValue = value;
                }
            }
        }
    }
}
