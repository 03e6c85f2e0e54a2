/*
 * Adapts a JDBC ResultSet and its Statement to the ResultCursor and TableSpec interfaces,
 * converting each column value as it is read. Values are fetched directly from the ResultSet or
 * through a JdbcProvider when one is given, then normalized: marker strings become Booleans,
 * java.sql.Time becomes ZonedTime, and the requested type code decides whether the value is
 * returned as is, formatted as text, turned into a UUID or parsed back through the value
 * formatter. Column metadata is built lazily and cached until nextResult moves to another result.
 * Conversion errors for types listed in the ignoretypeerrors property are logged and yield null.
 */
package AltaVia;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DbQueryResultSet implements ResultCursor, TableSpec {
  private ResultSet mResultSet = null;
  /**
   * Position given by the caller, returned by getCursorPosition and reset to -1 when nextResult
   * advances; it is not the row index.
   */
  private int mPosition = -1;
  /**
   * Row index kept in step with next, previous, absolute and reset; -1 means before the first row.
   */
  private int mCursorRow = -1;
  private boolean mEnabled = true;
  /**
   * Cached column descriptors, built on the first getColumns call and cleared by clearResult.
   */
  private ColumnInfo[] mColumns = null;

  private JdbcProvider m_queryHelper;

  private ValueFormatter mCharFormatter;
  private ValueFormatter mValueFormatter;

  /**
   * Null means no conversion errors are ignored, an empty array means errors for every type are
   * ignored, otherwise it lists the type codes whose errors are ignored.
   */
  private int[] mIgnoredTypeErrorCodes;

  private QueryMapping mTableSpec;
  private Statement mStatement;

  public DbQueryResultSet(Statement statement, ResultSet res, int pos, JdbcProvider queryHelper) throws Exception {
    this(statement, res, null, pos, queryHelper);
  }

  public DbQueryResultSet(Statement statement, ResultSet res, QueryMapping tableSpec, int pos, JdbcProvider queryHelper)
      throws Exception {
    mResultSet = res;
    mPosition = pos;
    mCursorRow = -1;
    m_queryHelper = queryHelper;
    mIgnoredTypeErrorCodes = null;
    mTableSpec = tableSpec;
    mColumns = null;
    mStatement = statement;
    if (m_queryHelper != null) {
      // Formatters come from the connection properties when they provide them; otherwise new
      // default formatters are created, as also happens without a provider.
      if (m_queryHelper.connectionProperties instanceof FormatSettings) {
        mCharFormatter = ((FormatSettings) m_queryHelper.connectionProperties).getCharFormatter();
        mValueFormatter = ((FormatSettings) m_queryHelper.connectionProperties).getValueFormatter();
      } else {
        mCharFormatter = ValueFormatter.DEFAULT.create();
        mValueFormatter = ValueFormatter.DEFAULT.create();
      }
      String ts = m_queryHelper.connectionProperties.getProperty("ignoretypeerrors");
      if (!StringUtils.isNullOrEmpty(ts)) {
        // Each comma-separated entry is parsed with JdbcTypes.parseType; a '*' anywhere replaces
        // the array with an empty one and stops parsing, which isIgnoredType treats as every type.
        String[] vs = StringUtils.split(ts, ',');
        mIgnoredTypeErrorCodes = new int[vs.length];
        for (int i = 0; i < vs.length; i++) {
          String v = vs[i];
          if (v.equals("*")) {
            mIgnoredTypeErrorCodes = new int[0];
            break;
          }
          mIgnoredTypeErrorCodes[i] = JdbcTypes.parseType(v);
        }
      }
    } else {
      mCharFormatter = ValueFormatter.DEFAULT.create();
      mValueFormatter = ValueFormatter.DEFAULT.create();
    }
  }

  public void setEnabled(boolean value) {
    mEnabled = value;
  }

  @Override
  public boolean previous() throws Exception {
    try {
      boolean res = (mResultSet != null && mResultSet.previous());
      if (res) {
        mCursorRow--;
      }
      return res;
    } catch (Exception e) {
      throw new MetadataException("RealDbQueryResultSet", StringUtils.getMessage(e));
    }
  }

  @Override
  public boolean next() throws Exception {
    try {
      // A missing ResultSet counts as having no more rows; the row counter moves only when the
      // driver reports a successful move.
      boolean res = (mResultSet != null && mResultSet.next());
      if (res) {
        mCursorRow++;
      }
      return res;
    } catch (Exception e) {
      throw new MetadataException("RealDbQueryResultSet", StringUtils.getMessage(e), e);
    }
  }

  @Override
  public boolean absolute(int row) throws Exception {
    try {
      boolean bRes = (mResultSet != null && mResultSet.absolute(row));
      if (bRes) {
        mCursorRow = row;
      }
      return bRes;
    } catch (Exception e) {
      throw new MetadataException("RealDbQueryResultSet", StringUtils.getMessage(e), e);
    }
  }

  @Override
  public boolean isOpen() throws Exception {
    return mResultSet != null && !mResultSet.isClosed();
  }

  /** Moves back before the first row; a forward-only result set refuses it. */
  @Override
  public void reset() throws Exception {
    mResultSet.beforeFirst();
    mCursorRow = -1;
  }

  /** -1: a JDBC result set does not know how many rows it has before they are read. */
  @Override
  public int getRowCount() {
    return -1;
  }

  @Override
  public void close() throws Exception {
    try {
      if (mResultSet != null) {
        mResultSet.close();
      }
    } finally {
      // The field is cleared in finally, so even a failing close leaves isOpen reporting false.
      mResultSet = null;
    }
    // Failures closing the statement are discarded, so close completes once the result set is
    // released.
    try {
      if (mStatement != null)
        mStatement.close();
    } catch (Exception e) {
    }
    mStatement = null;
  }

  @Override
  public ColumnInfo[] getColumns() throws Exception {
    // A closed cursor yields no columns; without a provider the columns are built from JDBC
    // metadata, otherwise the provider describes them.
    if (mColumns == null) {
      List<?> list;
      if (mResultSet == null) {
        list = new ArrayList<>();
      } else if (m_queryHelper == null) {
        list = buildColumns(mResultSet, mTableSpec);
      } else {
        list = m_queryHelper.describeColumns(mResultSet, mTableSpec);
      }
      // The list is copied into a ColumnDescriptor array, so every element must be a
      // ColumnDescriptor.
      mColumns = list.toArray(new ColumnDescriptor[list.size()]);
    }
    return mColumns;
  }

  @Override
  public Object getObject(int p) throws Exception {
    return readValue(p);
  }

  @Override
  public Object getObjectRange(int p, int type) throws Exception {
    // Type code 132183 skips conversion and asks the driver for a LocalDateTime from the 1-based
    // JDBC column p + 1.
    if (type == 132183) {
      return mResultSet.getObject(p + 1, LocalDateTime.class);
    } else {
      return readTypedValue(p, type);
    }
  }

  @Override
  public int getColumnCount() {
    // Errors while describing the columns are hidden and reported as a count of 0.
    int cnt = 0;
    try {
      cnt = getColumns().length;
    } catch (Exception e) {
    }
    return cnt;
  }

  @Override
  public int getCursorPosition() throws Exception {
    return mPosition;
  }

  @Override
  public void setMonitor(StatementMonitor handler) {
  }

  private Object readValue(int p) throws Exception {
    // The code -99 marks an untyped read: convertValue returns the raw value without formatting.
    return convertValue(p, -99, 0);
  }

  private Object readTypedValue(int p, int type) throws Exception {
    int decimalDigits = 0;
    ColumnInfo ci[] = getColumns();
    // For DECIMAL or NUMERIC requests the scale comes from the column only when the column is
    // itself DECIMAL or NUMERIC, otherwise -1 is passed; FLOAT and DOUBLE always use the column
    // scale; other types and out-of-range positions pass 0.
    if (p > -1 && ci != null && p < ci.length) {
      switch (type) {
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
          if (ci[p].getDataType() == java.sql.Types.DECIMAL || ci[p].getDataType() == java.sql.Types.NUMERIC) {
            decimalDigits = ci[p].getScale();
          } else {
            decimalDigits = -1;
          }
          break;
        case java.sql.Types.FLOAT:
        case java.sql.Types.DOUBLE:
          decimalDigits = ci[p].getScale();
          break;
      }
    }
    return convertValue(p, type, decimalDigits);
  }

  private Object convertValue(int p, int type, int decimalDigits) throws Exception {
    Object tempVal = readRawValue(p, type);
    // Time values are replaced before the type checks, so a TIME request returns a ZonedTime built
    // from hours, minutes and seconds with 0 as the fourth argument.
    if (tempVal instanceof java.sql.Time) {
      tempVal = ZonedTime.of(((java.sql.Time) tempVal).getHours(), ((java.sql.Time) tempVal).getMinutes(),
          ((java.sql.Time) tempVal).getSeconds(), 0);
    }

    try {
      // CHAR and VARCHAR go through the char formatter; binary types and untyped reads return the
      // raw value.
      if (type == java.sql.Types.CHAR || type == java.sql.Types.VARCHAR) {
        return mCharFormatter.format(tempVal);
      } else if (type == java.sql.Types.LONGVARBINARY || type == java.sql.Types.VARBINARY
          || type == java.sql.Types.BINARY) {
        return tempVal;
      } else if (type == -99) {
        return tempVal;
      } else if ((type == java.sql.Types.TIME || type == java.sql.Types.DATE || type == java.sql.Types.TIMESTAMP)
          && (tempVal instanceof DateTimeValue || (tempVal instanceof java.sql.Date)
              || (tempVal instanceof java.sql.Timestamp) || (tempVal instanceof DateValue))) {
        return tempVal;
      } else if (type == java.sql.Types.TIME && tempVal instanceof ZonedTime) {
        return tempVal;
      } else if (type == 66647) {
        ColumnInfo[] ci = getColumns();
        if (ci != null && p < ci.length) {
          tempVal = this.toUuid(tempVal);
          return tempVal;
        } else {
          return tempVal;
        }
      } else if (type == java.sql.Types.DECIMAL && tempVal instanceof BigDecimal) {
        return tempVal;
      } else {
        // not one of the types handled above
        if (tempVal instanceof Clob || tempVal instanceof InputStream || tempVal instanceof Blob
            || tempVal instanceof Reader || tempVal instanceof NClob) {
          return tempVal;
        }

        if (tempVal instanceof byte[]) {
          return tempVal;
        }

        // Example: a DECIMAL request whose value is not a BigDecimal is formatted to text here and
        // then parsed as DECIMAL with the column's scale.
        String tv = mValueFormatter.format(tempVal);

        tempVal = mValueFormatter.convert(tv, type, decimalDigits);

        return tempVal;
      }
    } catch (Exception e) {
      // isIgnoredType can be true only when a provider supplied the setting, so m_queryHelper is
      // non-null here; the failure is logged and null returned instead of throwing.
      if (isIgnoredType(type)) {
        if (m_queryHelper.connectionProperties != null) {
          LogWriter logger = m_queryHelper.connectionProperties.getLogger();
          if (logger != null) {
            logger.log(0, LogCategory.CONVERSION, StringUtils.getMessage(e));
          }
        }
        return null;
      } else {
        throw e;
      }
    }
  }

  private Object readRawValue(int p, int type) throws Exception {
    try {
      Object rval;
      // Without a provider, stream, LOB and date/time types use the matching typed getter; JDBC
      // columns are 1-based, hence p + 1.
      if (m_queryHelper == null) {
        if (type == java.sql.Types.LONGVARBINARY) {
          rval = mResultSet.getBinaryStream(p + 1);
        } else if (type == java.sql.Types.LONGVARCHAR || type == java.sql.Types.CLOB) {
          rval = mResultSet.getClob(p + 1);
        } else if (type == java.sql.Types.LONGNVARCHAR || type == java.sql.Types.NCLOB) {
          rval = mResultSet.getNClob(p + 1);
        } else if (type == java.sql.Types.DATE) {
          rval = mResultSet.getDate(p + 1);
        } else if (type == java.sql.Types.TIME) {
          rval = mResultSet.getTime(p + 1);
        } else if (type == java.sql.Types.TIMESTAMP) {
          rval = mResultSet.getTimestamp(p + 1);
        } else {
          rval = mResultSet.getObject(p + 1);
        }
      } else {
        rval = m_queryHelper.readValue(mResultSet, p, type);
      }

      // The marker strings __0_false__ and __1_true__ become Boolean false and true; any other
      // value passes through.
      String sv = rval instanceof String ? (String) rval : null;
      if (sv != null && sv.equals("__0_false__")) {
        return false;
      } else if (sv != null && sv.equals("__1_true__")) {
        return true;
      } else {
        return rval;
      }
    } catch (Exception e) {
      // Failures are logged through the provider when there is one, then rethrown with the 0-based
      // column index appended to the message.
      if (m_queryHelper != null) {
        m_queryHelper.log(1, "RealDbQueryResultSet.getObjectInternal is failed.. Error: {0}, Trace: {1}",
            new Object[] { StringUtils.getMessage(e), StringUtils.getStackTrace(e) });
      }
      throw new MetadataException("RealDbQueryResultSet", StringUtils.getMessage(e) + " ColumnIndex: " + p + ".", e);
    }
  }

  /**
   * Example: with codes {4, 12}, a conversion failure for type 12 is ignored and one for type 3 is
   * rethrown.
   */
  private boolean isIgnoredType(int type) {
    if (mIgnoredTypeErrorCodes == null) {
      return false;
    }
    if (mIgnoredTypeErrorCodes.length == 0) {
      return true;
    }
    for (int i : mIgnoredTypeErrorCodes) {
      if (i == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds one ColumnDescriptor per result column with a 0-based index, storing the database type
   * name under the SystemDataType attribute.
   */
  static List<ColumnDescriptor> buildColumns(ResultSet rs, QueryMapping tableSpec)
      throws Exception {
    ResultSetMetaData meta = rs.getMetaData();
    int cnt = rs.getMetaData().getColumnCount();

    List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
    for (int i = 0; i < cnt; i++) {
      int javajdbcCol = i + 1;
      String catalog = null;
      // Any failure reading the catalog name leaves it null instead of aborting the whole
      // description.
      try {
        catalog = meta.getCatalogName(javajdbcCol);
      } catch (Throwable t) {
      }
      String schema = meta.getSchemaName(javajdbcCol);
      String mappedTable = null;
      // The mapped table name is used only when tableSpec lists exactly as many columns as the
      // result; otherwise, or when no mapping is found, the driver's table name is used, with null
      // turned into an empty string.
      if (tableSpec != null && tableSpec.getColumns() != null && tableSpec.getColumns().size() == cnt) {
        TableName mn = JdbcProvider.findTableName(tableSpec, i);
        if (mn != null) {
          mappedTable = mn.getName();
        }
      }
      if (mappedTable == null) {
        mappedTable = (meta.getTableName(javajdbcCol) == null) ? "" : meta.getTableName(javajdbcCol);
      }
      String colName = meta.getColumnLabel(javajdbcCol);

      List<String> attrs = new ArrayList<String>();
      attrs.add("SystemDataType");
      attrs.add(meta.getColumnTypeName(javajdbcCol));

      // Table and column names are each passed twice; nullability is true unless the driver
      // reports columnNoNulls, so an unknown state counts as nullable.
      ColumnDescriptor col = new ColumnDescriptor(i, catalog, schema, mappedTable,
          mappedTable,
          colName,
          colName,
          meta.getColumnType(javajdbcCol),
          0,
          meta.getColumnDisplaySize(javajdbcCol),
          meta.getPrecision(javajdbcCol),
          meta.getScale(javajdbcCol),
          false,
          false,
          false,
          meta.isNullable(javajdbcCol) != ResultSetMetaData.columnNoNulls,
          meta.isReadOnly(javajdbcCol),
          false,
          meta.isAutoIncrement(javajdbcCol),
          null,
          null,
          attrs);

      columns.add(col);
    }

    return columns;
  }

  @Override
  public boolean nextResult() throws Exception {
    // Returns false once the cursor is closed; when the statement has another result, cached
    // columns and both counters are reset before the new ResultSet is taken.
    if (mResultSet == null) {
      return false;
    }
    boolean hasNext = mStatement.getMoreResults();
    if (hasNext) {
      clearResult();
      mResultSet = mStatement.getResultSet();
    }
    return hasNext;
  }

  @Override
  public boolean isUpdatable() {
    return false;
  }

  /**
   * A 16-byte array is read big-endian, so bytes 01 through 10 give
   * 01020304-0506-0708-090a-0b0c0d0e0f10; strings are parsed in canonical form; other values,
   * including arrays of another length, give null.
   */
  private UUID toUuid(Object v) {
    if (v == null)
      return null;

    if (v instanceof byte[] && ((byte[]) v).length == 16) {
      long msb, lsb;
      byte[] bytes = (byte[]) v;
      // Masking after each shift drops the sign extension that negative bytes carry into the long.
      msb = ((long) bytes[0] << 56 & 0xff00000000000000L) |
          ((long) bytes[1] << 48 & 0xff000000000000L) |
          ((long) bytes[2] << 40 & 0xff0000000000L) |
          ((long) bytes[3] << 32 & 0xff00000000L) |
          ((long) bytes[4] << 24 & 0xff000000L) |
          ((long) bytes[5] << 16 & 0xff0000L) |
          ((long) bytes[6] << 8 & 0xff00L) |
          ((long) bytes[7] & 0xffL);
      lsb = ((long) bytes[8] << 56 & 0xff00000000000000L) |
          ((long) bytes[9] << 48 & 0xff000000000000L) |
          ((long) bytes[10] << 40 & 0xff0000000000L) |
          ((long) bytes[11] << 32 & 0xff00000000L) |
          ((long) bytes[12] << 24 & 0xff000000L) |
          ((long) bytes[13] << 16 & 0xff0000L) |
          ((long) bytes[14] << 8 & 0xff00L) |
          ((long) bytes[15] & 0xffL);
      return new UUID(msb, lsb);
    } else if (v instanceof String) {
      return UUID.fromString((String) v);
    } else if (v instanceof UUID) {
      return (UUID) v;
    }
    return null;
  }

  private void clearResult() {
    mColumns = null;
    mResultSet = null;
    mCursorRow = -1;
    mPosition = -1;
  }
}
