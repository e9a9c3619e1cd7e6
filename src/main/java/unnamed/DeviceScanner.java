/*
 * A one-shot background thread that waits for a single UDP datagram on a fixed port. Only the
 * sender's address matters, and the result goes to the screen's handler.
 */
package unnamed;

import com.smartkaraoke.remotelauncher.TabletActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Listens for the box's announcement on UDP port 6789 for up to 5 s. A datagram posts what 32 with
 * its sender's address; none, or a socket error, posts what 33. Clearing running ends the scan
 * within a second, and nothing is posted then.
 */
public final class DeviceScanner extends Thread
{
    public final TabletActivity activity;
    public volatile boolean running = true;

    public DeviceScanner(TabletActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        long end = System.currentTimeMillis() + 5000L;
        // The socket is created unbound so that address reuse can be turned on before bind, which
        // must come first.
        try (DatagramSocket socket = new DatagramSocket(null))
        {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(6789));
            // The one-second timeout lets the loop recheck running and the deadline; with no
            // datagram, the scan gives up after about five timeouts.
            socket.setSoTimeout(1000);
            // Only the sender's address is used; a longer datagram is cut to 256 bytes.
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            while (running && System.currentTimeMillis() < end)
            {
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                if (running)
                {
                    activity.messageHandler.obtainMessage(32, packet.getAddress().getHostAddress()).sendToTarget();
                }
                // Returning here closes the socket and skips the what 33 below.
                return;
            }
        }
        catch (Exception e)
        {
            Logger.log("Scan failed: " + e);
        }
        if (running)
        {
            activity.messageHandler.obtainMessage(33).sendToTarget();
        }
    }
}
