/*
 * Carries one connectivity result from the monitor to its listener.
 */
package unnamed;

// kind 1 tells the monitor's listener the new connectivity; it runs on the main thread.
public final class ConnectivityChangeTask implements Runnable
{
    public final ConnectivityMonitor monitor;
    /**
     * Captured when the task is built, so the listener gets the value that this check saw.
     */
    public final boolean connected;
    public final int kind;

    public ConnectivityChangeTask(ConnectivityMonitor monitor, boolean connected, int kind)
    {
        this.monitor = monitor;
        this.connected = connected;
        this.kind = kind;
    }

    @Override
    public final void run()
    {
        // Any kind other than 1 does nothing.
        if (kind == 1)
        {
            monitor.listener.onConnectivityChanged(connected);
        }
    }
}
