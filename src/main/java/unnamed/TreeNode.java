/*
 * Carries no data; only its two links matter to code that walks nodes.
 */
package unnamed;

// A node linked to its neighbours: NodeIterator follows left or right.
public class TreeNode
{
    public TreeNode left;
    public TreeNode right;
}
