/*
 * Runs one of three jobs against a shared ConnectivityMonitor, chosen by kind. Kind 0 records the
 * current connection state and registers the monitor's receiver for connectivity-change
 * broadcasts. Kind 1 unregisters that receiver if it is registered. Any other kind re-checks the
 * state and, only when it flipped, posts a ConnectivityChangeTask to the main thread. The
 * registered flag is what keeps kinds 0 and 1 consistent with each other.
 */
package unnamed;

import android.content.IntentFilter;
import android.util.Log;

public final class ConnectivityTask implements Runnable
{
    public final int kind;
    public final ConnectivityMonitor monitor;

    public ConnectivityTask(ConnectivityMonitor monitor, int kind)
    {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public final void run()
    {
        if (kind == 0)
        {
            // Sampling the state before registering gives later re-checks a baseline, so only real
            // flips are reported.
            monitor.connected = monitor.isConnected();
            try
            {
                monitor.context.registerReceiver(monitor.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                monitor.registered = true;
                return;
            }
            catch (SecurityException e)
            {
                if (Log.isLoggable("ConnectivityMonitor", Log.WARN))
                {
                    Log.w("ConnectivityMonitor", "Failed to register", e);
                }
                // Left false so a later kind 1 run skips unregisterReceiver.
                monitor.registered = false;
                return;
            }
        }

        if (kind == 1)
        {
            if (!monitor.registered)
            {
                return;
            }
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered, so the flag guard runs first.
            monitor.registered = false;
            monitor.context.unregisterReceiver(monitor.receiver);
            return;
        }

        // Re-check connectivity and notify on the main thread when it changed.
        boolean wasConnected = monitor.connected;
        monitor.connected = monitor.isConnected();
        if (wasConnected != monitor.connected)
        {
            if (Log.isLoggable("ConnectivityMonitor", Log.DEBUG))
            {
                Log.d("ConnectivityMonitor", "connectivity changed, isConnected: " + monitor.connected);
            }
            ConnectivityChangeTask task = new ConnectivityChangeTask(monitor, monitor.connected, 1);
            MainThread.handler().post(task);
        }
    }
}
