/*
 * Tests NodeIterator on a five-node chain: a walk in either direction, and removals of the node to
 * come, of the end node, or of a node that is both. It also drives ConnectivityTask against a
 * ConnectivityMonitor built on a ContextWrapper that counts unregistrations and can refuse
 * registration. The task modes these tests use are 0 to register, 1 to unregister and 2 to check
 * the connection state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// NodeIterator's walk and removals, and ConnectivityTask's register, unregister and change rules.
@RunWith(RobolectricTestRunner.class)
public final class LibraryTest
{
    // Nodes 0 to count - 1 linked by right, and back by left.
    private static TreeNode[] chain(int count)
    {
        TreeNode[] nodes = new TreeNode[count];
        for (int i = 0; i < count; ++i)
        {
            nodes[i] = new TreeNode();
            if (i > 0)
            {
                nodes[i].left = nodes[i - 1];
                nodes[i - 1].right = nodes[i];
            }
        }
        return nodes;
    }

    /**
     * Drains the iterator into a list, so the walk's order can be compared in one assertion.
     */
    private static List<Object> rest(NodeIterator iterator)
    {
        List<Object> nodes = new ArrayList<Object>();
        while (iterator.hasNext())
        {
            nodes.add(iterator.next());
        }
        return nodes;
    }

    @Test
    public void nodeIteratorWalksStartToEndAndSurvivesRemovals()
    {
        TreeNode[] nodes = chain(5);
        // Direction 0 follows left links, so a walk from 3 to 1 gives 3, 2, 1.
        assertEquals(List.of(nodes[3], nodes[2], nodes[1]), rest(new NodeIterator(nodes[3], nodes[1], 0)));
        // Removing current moves to the next node.
        NodeIterator iterator = new NodeIterator(nodes[0], nodes[3], 1);
        // This returns nodes[0], which leaves nodes[1] as the next node.
        iterator.next();
        iterator.onNodeRemoved(nodes[1]);
        assertEquals(List.of(nodes[2], nodes[3]), rest(iterator));
        // Removing end moves it one node back toward start.
        iterator = new NodeIterator(nodes[0], nodes[3], 1);
        // The walk then stops at nodes[2], the new end.
        iterator.onNodeRemoved(nodes[3]);
        assertEquals(List.of(nodes[0], nodes[1], nodes[2]), rest(iterator));
        // Removing the node that is both current and end ends the walk.
        iterator = new NodeIterator(nodes[0], nodes[1], 1);
        iterator.next();
        iterator.onNodeRemoved(nodes[1]);
        assertFalse(iterator.hasNext());
    }

    // Counts unregistrations and, when refusing, throws on registration.
    private static final class Context extends ContextWrapper
    {
        final boolean refusing;
        int unregistered;

        Context(boolean refusing)
        {
            super(RuntimeEnvironment.getApplication());
            this.refusing = refusing;
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
        {
            if (refusing)
            {
                // Throwing lets the test check that a failed registration leaves the monitor
                // unregistered.
                throw new SecurityException("refused");
            }
            return null;
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver)
        {
            ++unregistered;
        }
    }

    @Test
    public void failedRegisterIsNeverUnregisteredAndUnregisterRunsOnce()
    {
        Context refusing = new Context(true);
        ConnectivityMonitor monitor = new ConnectivityMonitor(refusing, null);
        // The refused registration leaves registered false. The unregister that follows must not
        // reach unregisterReceiver, so the count stays 0.
        new ConnectivityTask(monitor, 0).run();
        assertFalse(monitor.registered);
        new ConnectivityTask(monitor, 1).run();
        assertEquals(0, refusing.unregistered);

        Context context = new Context(false);
        monitor = new ConnectivityMonitor(context, null);
        new ConnectivityTask(monitor, 0).run();
        assertTrue(monitor.registered);
        // Two unregister tasks after one registration make exactly one call.
        new ConnectivityTask(monitor, 1).run();
        new ConnectivityTask(monitor, 1).run();
        assertEquals(1, context.unregistered);
    }

    @Test
    public void listenerHearsOnlyChanges()
    {
        List<Boolean> heard = new ArrayList<Boolean>();
        ConnectivityMonitor monitor = new ConnectivityMonitor(new Context(false), heard::add);
        // The check runs twice while connected is false. Only the first run is a change, so after
        // the looper idles the listener has heard true once.
        monitor.connected = false;
        new ConnectivityTask(monitor, 2).run();
        new ConnectivityTask(monitor, 2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), heard);
    }
}
