/*
 * Filter builder that narrows the base builder's WHERE output: ordering comparisons are dropped
 * when they touch a function, an unknown column or a VARCHAR column, string values over 1000
 * characters are refused, LIKE patterns use * instead of %, and the whole clause is emptied when
 * more than one column is truncated. The page size starts at 1000.
 */
package AltaVia;

import java.util.Hashtable;

public class SqlFilterBuilder extends FilterBuilderBase {
	
	public SqlFilterBuilder() {
		pageSize = 1000;
	}
	
	@Override
	public String buildFilterClause(String sFilter, String sExpand, String sColumns) throws MetadataException {
		// Counts truncated columns across every column in columnLookup, not only those in the
		// filter, and stops at the second; with A and C truncated, the loop returns an empty
		// clause on reaching C.
		String sResult = super.buildFilterClause(sFilter, sExpand, sColumns);
		if (! StringUtils.isNullOrEmpty(sResult)) {
			// More than one truncated column: return an empty clause.
			int iTruncatedCount = 0;
			ColumnInfo columns[] = columnLookup.toArray();
			for (ColumnInfo columnInfo : columns) {
				if (columnInfo.isTruncated() && ++iTruncatedCount > 1)
					return "";
			}
			return sResult;
		}
		return sResult;
	}

	@Override
	protected ReuseMode buildComparison(StringBuilder whereText, StringBuilder skipText, MappedExpression expression, boolean hasParentheses, Hashtable<String, String> vTables, String sTable) throws MetadataException {

		if (expression instanceof Comparison) {
			Comparison comparison = (Comparison)expression;
			// Only the four ordering operators are screened here; equality and every other
			// expression go straight to the base builder.
			if (comparison.getOperator() == ComparisonOperator.SMALLER || 
				comparison.getOperator() == ComparisonOperator.BIGGER || 
				comparison.getOperator() == ComparisonOperator.SMALLER_EQUAL || 
				comparison.getOperator() == ComparisonOperator.BIGGER_EQUAL) {
				
				// Ordering comparisons on functions are excluded.
				if (comparison.getLeft() instanceof ExpressionFunction || 
					comparison.getRight() instanceof ExpressionFunction) {
					excludeExpression(ClauseKind.Where, expression);
					return ReuseMode.NONE;
				}
				// Ordering comparisons on unknown or VARCHAR columns are excluded as well.
				ColumnInfo columnInformation = null;
				// The column comes from the left side when it is an Expression, otherwise from the
				// right; price > 5 on an INTEGER column passes to the base builder, while name >=
				// 'a' on a VARCHAR column is excluded.
				if (comparison.getLeft() instanceof Expression)
					columnInformation = columnLookup.find(((Expression)comparison.getLeft()).getColumnName());
				else if (comparison.getRight() instanceof Expression)
					columnInformation = columnLookup.find(((Expression)comparison.getRight()).getColumnName());
				if (columnInformation == null || columnInformation.getDataType() == java.sql.Types.VARCHAR) {
					excludeExpression(ClauseKind.Where, expression);
					return ReuseMode.NONE;
				}
			}
		}
		return super.buildComparison(whereText, skipText, expression, hasParentheses, vTables, sTable);
	}
	
	/** Returns true when we are still in the allowed length.*/
	@Override
	protected boolean isLengthAllowed(String sString, Comparison comparison) {
		// Only the string length matters: 1000 characters pass, 1001 fail, null or empty always
		// pass, and the comparison is ignored.
		if (! StringUtils.isNullOrEmpty(sString) && sString.length() > 1000)
			return false;
		
		return true;
	}
	
	/** Replaces the % wildcard of the value with *.*/
	@Override
	protected String buildLikeClause(SqlFragment leftSide, SqlFragment rightSide) {
		// Left "Name" and right "Jo%" give (Name LIKE 'Jo*'); the right text is otherwise inserted
		// unchanged.
		return "(" + leftSide.text + 
			" LIKE '" +
			StringUtils.replace(rightSide.text, "%", "*") +
			"')";
	}

	
}
