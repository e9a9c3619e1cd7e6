/*
 * One abstract callback that subclasses implement to react to removals.
 */
package unnamed;

// Told of each node removed from the tree.
public abstract class TreeObserver
{
    public abstract void onNodeRemoved(TreeNode node);
}
