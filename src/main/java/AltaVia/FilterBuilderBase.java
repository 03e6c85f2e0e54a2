package AltaVia;

import java.util.EnumMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Turns a SQL condition into the filter clause of an API request: the comparisons of a column with a value go
 * into the clause (<code>Name = 'A' AND Amount &gt; 5</code>); what the API cannot evaluate is excluded and left
 * to the engine, which applies it to the rows that come back. An OR is pushed whole or not at all. Subclasses say
 * what their API evaluates (buildComparison, isLengthAllowed) and how it writes LIKE.
 */
public abstract class FilterBuilderBase {

	/** The number of rows the API returns per request. */
	protected int pageSize;
	/** The columns of the table the filter is on. */
	protected ColumnSet columnLookup = new ColumnSet(new ColumnInfo[0]);
	private String tableName;
	/**
	 * Holds one list per clause kind. Lists are created on first use and emptied at the start of
	 * each buildFilterClause.
	 */
	private final EnumMap<ClauseKind, List<MappedExpression>> excluded = new EnumMap<ClauseKind, List<MappedExpression>>(ClauseKind.class);

	/** The table the filter is on and its columns. */
	public void setTable(String tableName, ColumnInfo[] columns) {
		this.tableName = tableName;
		this.columnLookup = new ColumnSet(columns);
	}

	/** The parts of the last condition that the clause leaves to the engine. */
	public List<MappedExpression> getExcluded(ClauseKind kind) {
		return excluded.computeIfAbsent(kind, k -> new Vector<MappedExpression>());
	}

	/**
	 * @param sFilter a SQL condition, as in a WHERE clause.
	 * @param sExpand the related tables the request expands, separated by commas: their columns may be filtered on
	 *            as <code>table.column</code>.
	 * @param sColumns the columns the request selects (the clause does not depend on them).
	 * @return the filter clause; empty when no part of the condition can be pushed.
	 */
	public String buildFilterClause(String sFilter, String sExpand, String sColumns) throws MetadataException {
		// Cleared before the empty check, so an empty filter also leaves nothing excluded from an
		// earlier call.
		excluded.clear();
		if (StringUtils.isNullOrEmpty(sFilter))
			return "";
		SqlTokenizer tokens = new SqlTokenizer(sFilter);
		MappedExpression condition = parseLogical(tokens, LogicalOperator.Or);
		// A full condition followed by more text is an error; for example, "A = 1 B" fails at B.
		if (!tokens.peek().isEnd())
			throw tokens.createError(Messages.format("Unexpected {0}.", tokens.peek().text));
		Hashtable<String, String> vTables = new Hashtable<String, String>();
		// Keys are lower-cased so a qualifier matches in any case, while the value keeps the
		// spelling the request uses.
		for (String table : StringUtils.split(sExpand == null ? "" : sExpand, ",", true, true))
			vTables.put(table.toLowerCase(), table);
		StringBuilder whereText = new StringBuilder();
		buildComparison(whereText, new StringBuilder(), condition, false, vTables, tableName);
		return whereText.toString();
	}

	/**
	 * Writes the expression into whereText, as far as the API can evaluate it; what it cannot is excluded.
	 *
	 * @param skipText where a subclass may write what it skips.
	 * @param hasParentheses whether the expression, an AND or OR inside another, is written in parentheses.
	 * @param vTables the expanded tables by lower-case name.
	 * @param sTable the table the filter is on.
	 * @return FULL when all of it is in the clause, PSEUDO when a part, NONE when nothing.
	 */
	protected ReuseMode buildComparison(StringBuilder whereText, StringBuilder skipText, MappedExpression expression, boolean hasParentheses, Hashtable<String, String> vTables, String sTable) throws MetadataException {
		if (expression instanceof LogicalExpression) {
			LogicalExpression logical = (LogicalExpression) expression;
			List<MappedExpression> where = getExcluded(ClauseKind.Where);
			// This records how many exclusions existed before the children ran. A partly pushed OR
			// can then drop what its children excluded and exclude itself whole. Pushing only one
			// side of an OR would drop rows that the other side matches.
			int mark = where.size();
			StringBuilder left = new StringBuilder(), right = new StringBuilder();
			ReuseMode l = buildComparison(left, skipText, logical.getLeft(), isNested(logical, logical.getLeft()), vTables, sTable);
			ReuseMode r = buildComparison(right, skipText, logical.getRight(), isNested(logical, logical.getRight()), vTables, sTable);
			if (logical.getOperator() == LogicalOperator.Or && (l != ReuseMode.FULL || r != ReuseMode.FULL)) {
				where.subList(mark, where.size()).clear();
				excludeExpression(ClauseKind.Where, expression);
				return ReuseMode.NONE;
			}
			// When one side was excluded and wrote nothing, the other side is written alone, with
			// no dangling AND.
			if (left.length() > 0 && right.length() > 0) {
				String text = left + " " + logical.getOperator().name().toUpperCase() + " " + right;
				whereText.append(hasParentheses ? "(" + text + ")" : text);
			} else {
				whereText.append(left).append(right);
			}
			// For example, FULL and NONE give PSEUDO, and two NONE results give NONE.
			return l == r ? l : ReuseMode.PSEUDO;
		}
		Comparison comparison = expression instanceof Comparison ? (Comparison) expression : null;
		SqlFragment left = comparison == null ? null : toFragment(comparison.getLeft(), vTables, sTable);
		SqlFragment right = comparison == null ? null : toFragment(comparison.getRight(), vTables, sTable);
		ComparisonOperator op = comparison == null ? null : comparison.getOperator();
		LiteralValue value = comparison == null ? null : comparison.getRight().getLiteral();
		// only a column compared with a value: NULL with IS only, a string with LIKE
		if (left == null || right == null || !(comparison.getLeft() instanceof ColumnReference) || value == null
				|| (op == ComparisonOperator.IS) != (value.getValue() == null) || op == ComparisonOperator.LIKE && !right.quoted
				|| !isLengthAllowed(right.text, comparison)) {
			excludeExpression(ClauseKind.Where, expression);
			return ReuseMode.NONE;
		}
		if (op == ComparisonOperator.LIKE)
			whereText.append(buildLikeClause(left, right));
		else
			whereText.append(left.text).append(' ').append(op.symbol).append(' ').append(right.quoted ? "'" + right.text + "'" : right.text);
		return ReuseMode.FULL;
	}

	/** Leaves the expression to the engine. */
	protected void excludeExpression(ClauseKind kind, MappedExpression expression) {
		getExcluded(kind).add(expression);
	}

	/** Whether the API takes the value's text in the comparison. */
	protected boolean isLengthAllowed(String sString, Comparison comparison) {
		return true;
	}

	protected String buildLikeClause(SqlFragment leftSide, SqlFragment rightSide) {
		return leftSide.text + " LIKE '" + rightSide.text + "'";
	}

	/**
	 * Parentheses are needed only where the operator changes, as in A AND (B OR C). A chain of one
	 * operator needs none.
	 */
	private static boolean isNested(LogicalExpression parent, MappedExpression child) {
		return child instanceof LogicalExpression && ((LogicalExpression) child).getOperator() != parent.getOperator();
	}

	/** A column of the table or of an expanded one (qualified by it), or a value; null for anything else. */
	private static SqlFragment toFragment(MappedExpression e, Hashtable<String, String> vTables, String sTable) {
		if (e instanceof ColumnReference) {
			String qualifier = ((ColumnReference) e).getQualifier();
			// With no qualifier, or with the filter's own table as qualifier, the bare column name
			// is written.
			if (qualifier == null || qualifier.equalsIgnoreCase(sTable))
				return new SqlFragment(((ColumnReference) e).getColumnName(), false);
			String table = vTables.get(qualifier.toLowerCase());
			// A qualifier that names no expanded table gives null, which excludes the comparison.
			return table == null ? null : new SqlFragment(table + "." + ((ColumnReference) e).getColumnName(), false);
		}
		LiteralValue value = e instanceof ExpressionSource ? e.getLiteral() : null;
		if (value == null)
			return null;
		if (value.getValue() == null)
			return new SqlFragment(value.isNegated() ? "NOT NULL" : "NULL", false);
		if (value.getType() == java.sql.Types.VARCHAR)
			return new SqlFragment(value.getValue().toString().replace("'", "''"), true);
		return new SqlFragment(value.getValue().toString(), false);
	}

	// condition := and (OR and)*; and := predicate (AND predicate)*;
	// predicate := '(' condition ')' | operand (op operand | LIKE operand | IS [NOT] NULL); any other predicate
	// (IN, BETWEEN, NOT, !=, arithmetic, an operand in parentheses...) is read to its end and left to the engine
	private static MappedExpression parseLogical(SqlTokenizer tokens, LogicalOperator op) throws MetadataException {
		// OR is parsed over AND-chains, so AND binds tighter: A OR B AND C reads as A OR (B AND
		// C).
		MappedExpression e = op == LogicalOperator.Or ? parseLogical(tokens, LogicalOperator.And) : parsePredicate(tokens);
		while (tokens.peek().is(op.name())) {
			tokens.next();
			e = new LogicalExpression(e, op, op == LogicalOperator.Or ? parseLogical(tokens, LogicalOperator.And) : parsePredicate(tokens));
		}
		return e;
	}

	private static MappedExpression parsePredicate(SqlTokenizer tokens) throws MetadataException {
		if (tokens.peek().is("(")) {
			// a parenthesised condition, or an operand when more of the predicate follows its ")"
			int start = tokens.getPosition(), depth = 0;
			do {
				SqlToken t = tokens.next();
				depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
			} while (depth > 0 && !tokens.peek().isEnd());
			SqlToken after = tokens.peek();
			tokens.reset(start);
			// "(A) = 1" continues after its ")", so the parenthesis is an operand and the
			// predicate is left to the engine.
			if (!after.isEnd() && !after.is("AND") && !after.is("OR") && !after.is(")"))
				return skipPredicate(tokens, null, "", start);
			tokens.next();
			MappedExpression e = parseLogical(tokens, LogicalOperator.Or);
			tokens.expect(")");
			return e;
		}
		// NOT leaves left null and becomes the operator token, which then falls through to
		// skipPredicate.
		MappedExpression left = tokens.peek().is("NOT") ? null : parseOperand(tokens);
		SqlToken op = tokens.next();
		if (op.is("IS")) {
			boolean not = tokens.peek().is("NOT");
			if (not)
				tokens.next();
			tokens.expect("NULL");
			LiteralValue nul = new LiteralValue(LiteralType.STRING, null);
			return new Comparison(left, ComparisonOperator.IS, new ExpressionSource(not ? nul.negate() : nul));
		}
		String symbol = op.text;
		// Two-token operators are joined: "<" "=" becomes "<=", ">" "=" becomes ">=", and "<" ">"
		// becomes "<>".
		if ((op.is("<") || op.is(">")) && (tokens.peek().is("=") || op.is("<") && tokens.peek().is(">")))
			symbol += tokens.next().text;
		// Reading restarts from here if the right side turns out to be more than one operand.
		int start = tokens.getPosition();
		for (ComparisonOperator o : ComparisonOperator.values())
			if (o != ComparisonOperator.IS && o != ComparisonOperator.IN && (op.kind == SqlToken.WORD || op.kind == SqlToken.SYMBOL) && o.symbol.equalsIgnoreCase(symbol)
					&& !tokens.peek().is("(")) {
				MappedExpression right = parseOperand(tokens);
				// If a symbol other than ")" follows the operand, the right side is arithmetic,
				// such as "A = B + 1", and it falls through to skipPredicate.
				if (tokens.peek().kind != SqlToken.SYMBOL || tokens.peek().is(")"))
					return new Comparison(left, o, right);
			}
		// The end of input or a ")" where an operator belongs is a syntax error, not something to
		// skip.
		if (op.kind != SqlToken.WORD && op.kind != SqlToken.SYMBOL || op.is(")"))
			throw tokens.createError(Messages.format("Expected a comparison but found {0}.", op.isEnd() ? "the end" : op.text));
		return skipPredicate(tokens, left, symbol, start);
	}

	/**
	 * Reads the rest of a predicate up to the AND (not BETWEEN's) or OR after it, and gives it as a condition of its
	 * left side, the operator where reading stopped and the text after the operator.
	 */
	private static MappedExpression skipPredicate(SqlTokenizer tokens, MappedExpression left, String op, int start) throws MetadataException {
		boolean between = op.equalsIgnoreCase("BETWEEN");
		// Reading stops at OR, at a ")" at depth 0, or at AND, except BETWEEN's own AND. In "X
		// BETWEEN 1 AND 5 AND Y = 2", it stops before the second AND.
		for (int depth = 0; !tokens.peek().isEnd() && (depth > 0 || !tokens.peek().is(")") && !tokens.peek().is("OR") && (between || !tokens.peek().is("AND")));) {
			SqlToken t = tokens.next();
			depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
			// After BETWEEN's AND is read, the next AND ends the predicate again.
			between = t.is("BETWEEN") || between && !t.is("AND");
		}
		return new ComparisonCondition((Expression) left, null, op, null, tokens.getText(start));
	}

	private static MappedExpression parseOperand(SqlTokenizer tokens) throws MetadataException {
		SqlToken t = tokens.next();
		if (t.kind == SqlToken.STRING || t.kind == SqlToken.NUMBER)
			return new ExpressionSource(t.kind == SqlToken.STRING ? LiteralType.STRING : LiteralType.NUMBER, t.text);
		if (t.is("NULL"))
			return new ExpressionSource(LiteralType.STRING, null);
		if (t.kind != SqlToken.WORD && t.kind != SqlToken.QUOTED)
			throw tokens.createError(Messages.format("Expected a column or a value but found {0}.", t.isEnd() ? "the end" : t.text));
		if (tokens.peek().is("(")) {
			tokens.next();
			ExpressionList<MappedExpression> args = new ExpressionList<MappedExpression>();
			while (!tokens.peek().is(")")) {
				args.add(parseOperand(tokens));
				if (!tokens.peek().is(")"))
					tokens.expect(",");
			}
			tokens.next();
			return new ExpressionFunction(t.text, args);
		}
		if (!tokens.peek().is("."))
			return new ColumnReference(null, t.text);
		tokens.next();
		return new ColumnReference(TableName.parse(t.text).build(), tokens.next().text);
	}
}
