/*
 * Bridges platform connectivity broadcasts to a Listener. Register and unregister queue
 * ConnectivityTasks, each broadcast queues a check, and the listener hears the result through
 * onConnectivityChanged.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Watches the network through connectivity broadcasts. Registering, unregistering and each check
 * run as ConnectivityTasks on one background executor, so they never overlap.
 */
public final class ConnectivityMonitor
{
    public interface Listener
    {
        void onConnectivityChanged(boolean connected);
    }

    public final Context context;
    public final Listener listener;
    /**
     * One thread runs tasks in the order they were submitted, so an unregister queued after a
     * register runs after it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared between the executor thread and other threads, hence volatile.
     */
    public volatile boolean registered;
    public volatile boolean connected;
    public final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // onReceive is called on the main thread, so it hands the check to the executor.
            executor.execute(new ConnectivityTask(ConnectivityMonitor.this, 2));
        }
    };

    public ConnectivityMonitor(Context context, Listener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    // True when the active network is connected.
    public final boolean isConnected()
    {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }

    public final void register()
    {
        executor.execute(new ConnectivityTask(this, 0));
    }

    public final void unregister()
    {
        executor.execute(new ConnectivityTask(this, 1));
    }
}
