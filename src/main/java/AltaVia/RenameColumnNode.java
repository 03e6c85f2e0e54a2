/*
 * Immutable SQL node that holds two expressions, left and right, fixed at construction and read
 * back through getters.
 */
package AltaVia;

public final class RenameColumnNode extends SqlNode {
   private final Expression left;
   private final Expression right;

   public RenameColumnNode(Expression left, Expression right) {
      this.left = left;
      this.right = right;
   }

   public Expression getLeft() {
      return this.left;
   }

   public Expression getRight() {
      return this.right;
   }
}
