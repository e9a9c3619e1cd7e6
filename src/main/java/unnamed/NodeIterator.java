/*
 * Iterates a linked run of TreeNodes from start to end. It follows left links when direction is 0
 * and right links otherwise, stopping after it returns end. As a TreeObserver it gets
 * onNodeRemoved calls, which move end and current off a removed node so iteration can go on.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends TreeObserver implements Iterator
{
    public final int direction;
    public TreeNode end;
    public TreeNode current;

    public NodeIterator(TreeNode start, TreeNode end, int direction)
    {
        this.direction = direction;
        this.end = end;
        this.current = start;
    }

    @Override
    public final void onNodeRemoved(TreeNode node)
    {
        // The last remaining node is being removed, so both are cleared and hasNext turns false.
        if (end == node && node == current)
        {
            current = null;
            end = null;
        }
        if (end == node)
        {
            // End steps one node back toward the start, against the walk: with direction 0 the
            // walk goes left, so end moves right.
            end = direction == 0 ? end.right : end.left;
        }
        if (current == node)
        {
            TreeNode next = null;
            if (current != end && end != null)
            {
                next = successorOf(current);
            }
            current = next;
        }
    }

    public final TreeNode successorOf(TreeNode node)
    {
        return direction == 0 ? node.left : node.right;
    }

    @Override
    public final boolean hasNext()
    {
        return current != null;
    }

    @Override
    public final Object next()
    {
        TreeNode node = current;
        TreeNode next = null;
        // After end is returned, or once end is null, current becomes null, which ends the
        // iteration.
        if (current != end && end != null)
        {
            next = successorOf(current);
        }
        current = next;
        return node;
    }
}
