/*
 * Binary tree node carrying a label and three integer fields.
 */
package unnamed;

public final class TreeNode {
  public int priority;
  public int count;
  public int depth;
  public TreeNode left;
  public TreeNode right;
  public String label;
}
