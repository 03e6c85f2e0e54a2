/*
 * SQL Server dialect for the driver layer. convertValue turns booleans into 1 or 0 and nulls out
 * or rejects timestamps outside fixed bounds. rewriteSelect runs the inner rewriter over
 * table-state statements, then builds a ROW_NUMBER() paged query when an offset is set. The
 * rewriter swaps charindex arguments, turns boolean literals into integers through mapSqlType and
 * convertValue, and turns comparisons against a search function into CONTAINS conditions.
 * Identifiers are bracket-quoted, with ] doubled.
 */
package AltaVia;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * A {@link DriverProvider} implementation for SQL Server.
 */
class SqlServerDialect extends DriverProvider {
	/**
	 * Static mapping of native data types and constants to their logical data types.
	 */
	private static final TypeMapping typeMapping;
	static {
		// Built once in a static block, so every dialect instance, including those from
		// createInstance, shares this one mapping.
		typeMapping = new SqlServerTypeMapping();
	}

	/**
	 * The allowed min and max date values.
	 */
	public static Timestamp minTimestamp, maxTimestamp;
	static {
		try {
			SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// Both bounds are parsed in the JVM default time zone; the single-digit month and day
			// in the lower bound still parse, since numeric fields accept fewer digits.
			maxTimestamp = new Timestamp(tsFormat.parse("9999/12/31 23:59:59").getTime());
			minTimestamp = new Timestamp(tsFormat.parse("1753/1/1 00:00:00").getTime());
		} catch (Exception e) {}
	}
	
	public SqlServerDialect() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TypeMapping getTypeMapping() {
		return typeMapping;
	}

	@Override
	public String getDriverClassName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
	
	@Override
	public boolean isCaseSensitive() {
		return false;
	}
	
	@Override
	public boolean supportsRowNumber() {
		return true;
	}
	
	@Override
	public boolean supportsBooleanLiterals() {
		return false;
	}

	@Override
	public boolean supportsLimit() {
		return false;
	}

	@Override
	public boolean supportsTop() {
		return true;
	}
	
	@Override
	public String getQuoteFormat() {
		return "[%s]";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DriverProvider createInstance() { return new SqlServerDialect(); }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int mapSqlType(int sqlType) {
		int datatype = sqlType;
		switch (sqlType) {
		// Only BOOLEAN is remapped, to INTEGER; every other type code is returned unchanged.
		case Types.BOOLEAN: {
			datatype = Types.INTEGER;
			break;
		}
		}
		return datatype;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object convertValue(Object value, int sqlType) throws SQLException {
		Object newValue = value;
		switch (sqlType) {
		case Types.BOOLEAN: {
			// A Boolean becomes an autoboxed Integer, 1 for true and 0 for false; a non-Boolean
			// value under BOOLEAN passes through as is.
			if (value instanceof Boolean)
				newValue = (((Boolean)value).booleanValue()) ? 1 : 0;
			break;
		}
		case Types.DATE:
		case Types.TIMESTAMP: {
			if (value instanceof Timestamp) {
				Timestamp val = (Timestamp)value;
				// Only Timestamp values are checked, and the bounds are inclusive: a value exactly
				// equal to maxTimestamp is neither after nor before it, so it is kept.
				if (val.after(maxTimestamp) || val.before(minTimestamp)) {
					// Lenient conversion swaps an out-of-range value for null; otherwise a
					// DataException naming the value is thrown.
					if (isLenientConversion()) {
						newValue = null;
					} else {
						throw new DataException(Messages.format("Value [{0}] does not fall within the expected range,", value.toString()));
					}
				}
			}
			break;
		}
		}
		return newValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String rewriteSelect(QueryText query) throws Exception {
		// The rewriter runs only for AbstractTableState statements, and its return value is not
		// used, so buildPagedSelect sees whatever state rewrite leaves in query.
		if (query.getStatement() != null && query.getStatement() instanceof AbstractTableState) {
			SqlServerRewriter rewriter = new SqlServerRewriter(this);
			rewriter.rewrite(query);
		}
		// Paging is attempted for every statement, rewritten or not.
		return buildPagedSelect(query, getQueryHelper(), getTypeMapping());
	}

	/**
	 * Build a paged result, using ROW_NUMBER() if available.
	 *
	 * @param query Query to execute.
	 * @param helper Resolves column names for the ORDER BY clause.
	 * @param typeMap The type mapping for this configuration.
	 * @return A query string built to return a paged result set, using ROW_NUMBER() if available.
	 * @throws Exception
	 */
	static String buildPagedSelect(QueryText query, FormatterContext helper, TypeMapping typeMap) throws Exception {
		AbstractTableState select = query.getTableState();

		SqlFormatter translator = SqlFormatter.create(helper);
		// Paging applies only when both the secondary position (offset) and the primary position
		// (row count) are above zero.
		if (select != null && select.getPrimaryPosition() > 0 && select.getSecondaryPosition() > 0) {
			// ROW_NUMBER() needs an OVER ordering, so an offset without order records is rejected
			// with code 403.
			if (select.getRecords().size() <= 0) {
				throw ExceptionFactory.create(403, "A query with an OFFSET must have an ORDER BY to be paged.");
			}
			// Example: secondary 20 and primary 10 give start 20 and end 10, so the outer filter
			// is RowNum >= 21 AND RowNum < 31, that is rows 21 through 30.
			int start = select.getSecondaryPosition(),
					end = select.getPrimaryPosition();
			select.setPrimaryDataset(new ExpressionSource(LiteralType.NUMBER, (select.getPrimaryPosition() + start) + ""));
			select.setPrimaryDataset(new ExpressionSource(LiteralType.NUMBER, end + ""));
			String where = "";
			// A WHERE clause is added only when the translated condition is non-empty.
			if (!StringUtils.isNullOrEmpty(translator.translate(select.getWhere())))
				where = " WHERE " + translator.translate(select.getWhere());
			return "SELECT * FROM (SELECT ROW_NUMBER() OVER (" + buildOrderBy(select, helper)
					+ ") AS RowNum, " + translator.translateColumns(select.getColumns())
					+ " FROM " + helper.quoteTable(select.getTable()) + where + ") AS RowConstrainedResult"
					+ " WHERE RowNum >= " + (start + 1) + " AND RowNum < " + (end + start + 1)
					+ " ORDER BY RowNum";
		}
		// Without paging the statement is translated directly.
		return translator.translate(query.getStatement());
	}
	
	/**
	 * Joins the order records in sequence; for records a (ascending) and b (any other option) the
	 * result is "ORDER BY a ASC ,b DESC ", with the names as given by resolveColumn.
	 */
	private static String buildOrderBy(AbstractTableState select, FormatterContext helper) throws Exception {
		String query = "ORDER BY ";
		for (int i = 0; i < select.getRecords().size(); i++) {
			String fmt = ",";
			ValueDescriptor spec = (ValueDescriptor) select.getRecords().get(i);
			String column = helper.resolveColumn(spec.getSource());
			// Any option other than Options.Asc, including an unset one, yields DESC.
			boolean isAscending = spec.getOptions() == Options.Asc;
			if (i==0) fmt = "";
			query += fmt+column+((isAscending)?" ASC ":" DESC ");
		}
		return query;
	}

	/**
	 * Builds one MERGE in which identityColumns holds indexes into columns. Each column goes into
	 * the INSERT list, key columns are ANDed into ON, and the other columns go into UPDATE SET.
	 * Example: columns [id, name] with identityColumns [0] give ON (A.id=B.id), UPDATE SET
	 * A.name=B.name and INSERT (id,name) VALUES (B.id,B.name), each name passed through
	 * quoteColumn. tableName and tableAlias are inserted unquoted.
	 */
	@Override
	public String buildMergeStatement(String tableName, String tableAlias, List<String> columns, int[] identityColumns) throws Exception {
		StringBuilder clause = new StringBuilder();
		StringBuilder update = new StringBuilder();
		StringBuilder insertFields = new StringBuilder();
		StringBuilder insertValues = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
        	String name = columns.get(i);
        	if (insertFields.length() > 0)
        		insertFields.append(",");
        	insertFields.append(quoteColumn(name));
        	boolean isKey = false;
        	for (int k = 0; k < identityColumns.length; k++) {
        		// A column counts as a key if its index appears anywhere in identityColumns.
        		if (identityColumns[k] == i) {
        			isKey = true;
        			if (clause.length() > 0)
        				clause.append(" AND ");
        			clause.append("A.").append(quoteColumn(name)).append("=B.").append(quoteColumn(name));
        		}
        	}
        	if (!isKey) {
	        	if (update.length() > 0)
	        		update.append(",");
	        	update.append("A.").append(quoteColumn(name)).append("=B.").append(quoteColumn(name));
        	}
        	if (insertValues.length() > 0) insertValues.append(",");
        	insertValues.append("B.").append(quoteColumn(name));
        }
        // When every column is a key, update stays empty and the WHEN MATCHED clause is left out
        // entirely.
        String stmt = "MERGE "+tableName+" AS A USING "+tableAlias+" AS B ON ("+clause.toString()+")"
        	+((update.length() > 0)?" WHEN MATCHED THEN UPDATE SET "+update.toString() : "")
        	+" WHEN NOT MATCHED THEN INSERT ("+insertFields.toString()+") VALUES ("+insertValues.toString()+");";
		return stmt;
	}

	@Override
	public String getVersion() throws Exception {
		// A fixed string, not read from the server.
		return "10.0.0";
	}
	
	@Override
	public String quoteIdentifier(String name) {
		// Closing brackets are doubled before wrapping, so a]b becomes [a]]b]; an empty name
		// yields [].
		if (!StringUtils.isNullOrEmpty(name) && name.indexOf(']') != -1) {
			name = StringUtils.replace(name, "]", "]]");
		}
		return String.format(getQuoteFormat(), name);
    }
	
	/**
	 * Inner class whose instances are created by rewriteSelect with the enclosing dialect as
	 * dialect, so literal conversion follows that dialect's mapSqlType and convertValue.
	 */
	class SqlServerRewriter extends BaseRewriter {
		private DriverProvider dialect;

		public SqlServerRewriter(DriverProvider dialect) {
			this.dialect = dialect;
		}

		@Override
		protected MappedExpression rewriteFunction(MappedExpression expression) throws Exception {
			if (expression instanceof FunctionCall) {
				FunctionCall func = (FunctionCall)expression;
				// Swaps the first two entries of the list returned by getParams, then returns the
				// same expression object.
				if (StringUtils.equalsIgnoreCase(func.getName(), "charindex")) {
					ExpressionList<Expression> parms = func.getParams();
					Expression parm = parms.get(0);
					parms.set(0, parms.get(1));
					parms.set(1, parm);
					return expression;
				}
			}
			return expression;
		}

		@Override
		protected Condition rewriteCondition(Condition expression) throws Exception {
			Condition result = null;
			if (expression instanceof ComparisonCondition) {
				result = rewriteComparison((ComparisonCondition)expression);
			}
			// Only a new object from rewriteComparison replaces the condition; a non-comparison or
			// an unchanged comparison goes to the base rewriting.
			if (result != null && result != expression) {
				return result;
			}
			return super.rewriteCondition(expression);
		}

		@Override
		protected Expression rewriteExpression(Expression input) throws Exception {
			if (input instanceof ExpressionSource) {
				ExpressionSource expr = (ExpressionSource)input;
				// Only literal constants are touched; parameters keep their value for binding.
				if (expr.isConstant() && !expr.isParameter()) {
					LiteralValue nl = expr.getLiteral();
					int mappedType = dialect.mapSqlType(Checks.normalize(nl.getType()));
					// A BOOLEAN literal that maps to INTEGER is rebuilt as an integer literal
					// through convertValue, so true becomes 1; getBoolean gets false as its
					// fallback argument.
					if (mappedType == Checks.normalize(Types.INTEGER) && nl.getType() == Types.BOOLEAN) {
						Boolean bool = nl.getBoolean(false);
						Object newValue = dialect.convertValue(bool, Checks.normalize(nl.getType()));
						return new ExpressionSource(new LiteralValue(mappedType, newValue, null));
					}
				}
			}
			return super.rewriteExpression(input);
		}

		/**
		 * Returns null for any function not named search; rewriteComparison treats that null as
		 * "not a search". The qualifier and alias are carried over to CONTAINS.
		 */
		private ExpressionFunction rewriteSearch(FunctionCall func) {
			if (StringUtils.equalsIgnoreCase(func.getName(), "search")) {
				if (func.hasQualifier()) {
					return new ExpressionFunction("CONTAINS", func.getQualifier(), wrapSearchArgs(func.getParams()), func.getAlias());
				} else {
					return new ExpressionFunction("CONTAINS", null, wrapSearchArgs(func.getParams()), func.getAlias());
				}
			}
			return null;
		}
		
		/**
		 * With more than two arguments, all but the last are grouped: (c1, c2, 'x') becomes ((c1,
		 * c2), 'x'). Two or fewer are returned as the same list.
		 */
		private ExpressionList<Expression> wrapSearchArgs(ExpressionList<Expression> parms) {
			if (parms != null && parms.size() > 2) {
				int sz = parms.size();
				Expression[] args = new Expression[sz - 1];
				for (int i = 0; i < sz-1; i++) {
					args[i] = parms.get(i);
				}
				ExpressionList<Expression> newParms = new ExpressionList<Expression>();
				newParms.add(new ExpressionGroup(args));
				newParms.add(parms.get(sz - 1));
				return newParms;
			}
			return parms;
		}
		
		private Condition rewriteComparison(ComparisonCondition expression) throws Exception {
			ComparisonCondition comparison = expression;
			Expression left = comparison.getLeft(), right = comparison.getRight();
			boolean isSearchLeft = false, isSearchRight = false, doNegate = false;
			String oper = comparison.getOperator();
			ComparisonCondition result = null;
			
			if (left instanceof FunctionCall) {
				// left becomes null for a non-search function; later branches then use
				// comparison.getLeft(), not this null.
				left = rewriteSearch((FunctionCall)left);
				isSearchLeft = (left != null);
				if (isSearchLeft && right instanceof ExpressionSource) {
					LiteralValue nl = right.getLiteral();
					// Only a boolean literal on the other side changes the operator to PREDICT
					// TRUE; a literal false also sets doNegate. Any other literal keeps the
					// original operator.
					if (nl.getLiteralType() == LiteralType.BOOLEAN) {
						oper = "PREDICT TRUE";
						doNegate = (!nl.getBoolean(false));
					}
				}
			}
			
			if (right instanceof FunctionCall) {
				right = rewriteSearch((FunctionCall)right);
				isSearchRight = (right != null);
				if (isSearchRight && left instanceof ExpressionSource) {
					LiteralValue nl = left.getLiteral();
					if (nl.getLiteralType() == LiteralType.BOOLEAN) {
						oper = "PREDICT TRUE";
						doNegate = (!nl.getBoolean(false));
					}
				}
			}
			
			// Each branch puts the operands on opposite sides from the input: search(c,'x') =
			// false becomes a comparison of the literal with CONTAINS(c,'x') under PREDICT TRUE,
			// later wrapped in NOT.
			if (isSearchLeft && isSearchRight) {
				result = new ComparisonCondition(right, comparison.getPrefix(), oper, left, comparison.getSuffix());
			} else if (isSearchLeft) {
				result = new ComparisonCondition(comparison.getRight(), comparison.getPrefix(), oper, left, comparison.getSuffix());
			} else if (isSearchRight) {
				result = new ComparisonCondition(right, comparison.getPrefix(), oper, comparison.getLeft(), comparison.getSuffix());
			}
			// A search compared against false is negated.
			if (doNegate && result != null) {
				return new NotCondition(result);
			} else if (doNegate) {
				return new NotCondition(expression);
			} else if (result != null) {
				return result;
			}
			// A comparison with no search function is returned unchanged, which rewriteCondition
			// then passes to the base rewriting.
			return expression;
		}
	}
}
