package AltaVia;

public final class RenameColumnNode extends BaseNode {
   private final ExprNode2 left;
   private final ExprNode2 right;

   public RenameColumnNode(ExprNode2 left, ExprNode2 right) {
      super(NodeType.RENAME_COLUMN, new ExprList<ExprItem>(), false, false, false);
      this.left = left;
      this.right = right;
   }

   public ExprNode2 getLeft() {
      return this.left;
   }

   public ExprNode2 getRight() {
      return this.right;
   }
}
