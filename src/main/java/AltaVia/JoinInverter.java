/*
 * Rewrites one two-table join plan so its two tables trade places, turning LEFT into RIGHT and
 * back while keeping INNER and FULL. The constructor checks the request's table pair against the
 * join node; swapJoinInputs reorders tables and, for that node, expands each bare "*" into one
 * wildcard per table in the new order; rewriteCondition and rewriteTable replace each of the two
 * tables with a copy of the other.
 */
package AltaVia;

class JoinInverter extends PlanRewriter {
   private JoinNode joinNode;
   private TableRef leftTable;
   private TableRef rightTable;
   // the tables as given, read once leftTable or rightTable has been replaced
   private TableRef originalLeft;
   private TableRef originalRight;

   private static boolean hasSameSource(TableRef first, TableRef second) {
      return java.util.Objects.equals(first.getSource(), second.getSource());
   }

   public JoinInverter(PlanNode node, OptimizationRequest request, DiagnosticLog log) throws Exception {
      // Logged before the checks, so the warning appears even when the constructor then throws.
      log.report(TraceMessage.traced("2-tables join inversion required to proceed with optimization."), Severity.WARNING);
      TablePair pair = (TablePair)request.getArgument();
      this.leftTable = pair.getFirst();
      this.rightTable = pair.getSecond();
      this.originalLeft = this.leftTable;
      this.originalRight = this.rightTable;
      // Sources are compared with Objects.equals, so a primary table and left table that both have
      // a null source also pass.
      if (!(node instanceof JoinNode) || this.leftTable == null || this.rightTable == null || !hasSameSource(node.getPrimaryTable(), this.leftTable)) {
         throw ExceptionFactory.create(new ErrorBuilder("Internal join modification error."));
      } else {
         this.joinNode = (JoinNode)node;
      }
   }

   /**
    * Any value other than the four handled, null included, fails with the same internal error.
    */
   private JoinType invertJoinType(JoinType joinType) throws Exception {
      if (joinType == JoinType.RIGHT) {
         return JoinType.LEFT;
      } else if (joinType == JoinType.LEFT) {
         return JoinType.RIGHT;
      } else if (joinType == JoinType.INNER || joinType == JoinType.FULL) {
         return joinType;
      } else {
         throw ExceptionFactory.create(new ErrorBuilder("Internal join modification error."));
      }
   }

   // Replaces the first unqualified "*" with one wildcard per table.
   private boolean expandWildcard(NodeList<Expression> columns) {
      // The right wildcard is inserted at the star's position and pushes the left one after it, so
      // [a, *, b] becomes [a, right.*, left.*, b].
      for(int index = 0; index < columns.size(); ++index) {
         Expression column = columns.get(index);
         if (column.getQualifier() == null && column.getName().equals("*")) {
            WildcardColumn rightWildcard = new WildcardColumn(this.rightTable);
            columns.set(index, new WildcardColumn(this.leftTable));
            columns.add(index, rightWildcard);
            return true;
         }
      }

      return false;
   }

   @Override
   protected boolean swapJoinInputs(PlanNode node) throws Exception {
      boolean changed = false;
      if (node instanceof JoinNode) {
         NodeList tables = ((JoinNode)node).getTables();
         // Swaps only positions 0 and 1; a join with one table leaves changed false, so the
         // superclass decides.
         if (tables.size() > 1) {
            TableRef first = (TableRef)tables.get(0);
            tables.set(0, (TableRef)tables.get(1));
            tables.set(1, first);
            changed = true;
         }
      }

      if (!changed) {
         changed = super.swapJoinInputs(node);
      }

      if (changed && node == this.joinNode) {
         NodeList columns = this.joinNode.getColumns();

         // Repeats until expandWildcard reports no unqualified "*", so each bare star in the list
         // is expanded.
         while(this.expandWildcard(columns)) {
         }
      }

      return changed;
   }

   @Override
   protected JoinCondition rewriteCondition(JoinCondition condition) throws Exception {
      if (condition == null) {
         return null;
      } else {
         ComparisonOperator operator = condition.getOperator();

         return new JoinCondition(this.rewriteTable(condition.getLeftTable()), this.rewriteTable(condition.getRightTable()), operator, condition.getLeftColumn(), condition.getRightColumn());
      }
   }

   @Override
   protected TableRef rewriteTable(TableRef table) throws Exception {
      // Matches by identity; the replacement copies the other original table and takes the passed
      // table's join type, inverted, and then becomes the field's new value.
      if (table == this.leftTable) {
         this.leftTable = (new TableRef.Builder(this.originalRight)).joinType(this.invertJoinType(table.getJoinType())).build();
         return this.leftTable;
      } else if (table == this.rightTable) {
         this.rightTable = (new TableRef.Builder(this.originalLeft)).joinType(this.invertJoinType(table.getJoinType())).build();
         return this.rightTable;
      } else {
         return table;
      }
   }
}
