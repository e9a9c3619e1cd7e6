/*
 * Checks how SongListReceiver reads a box's byte stream. Each test binds a local server on port
 * 6789, and session() starts the receiver, accepts its connection, writes a prepared stream and
 * half-closes it. It then waits for the message with what 3 that ends every run. The handler
 * copies each posted message into messages, and whats() and first() let the assertions read their
 * order and contents. The JNI song data is released after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.smartkaraoke.remotelauncher.JNI;
import com.smartkaraoke.remotelauncher.Loop;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The session's reading rules, against a box on this machine that sends a fixed byte stream.
@RunWith(RobolectricTestRunner.class)
public final class SongListReceiverTest
{
    /**
     * Filled on the main looper's thread by the handler set in session(), in the order the
     * receiver posts.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private ServerSocket server;
    private Socket box;

    @Before
    public void listen() throws IOException
    {
        server = new ServerSocket();
        // Set before bind so every test can bind port 6789 again just after the previous test
        // closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 6789));
    }

    @After
    public void close() throws IOException
    {
        if (box != null)
        {
            box.close();
        }
        server.close();
        // The index test reads the loaded songs back through this JNI instance, so its data is
        // released after every test.
        JNI.getInstance().releaseData();
    }

    // Runs a session that reads the handshake, then pending, then the two-song list, then after;
    // with pending null the box closes after the handshake.
    private void session(byte[] pending, byte[] after) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every session starts with these bytes; the closing test shows they alone yield messages
        // 23, 35 and 12.
        out.write(new byte[] {61, 1, 71, 0, 23, 0, 0, 0, 2});
        if (pending != null)
        {
            out.write(pending);
            byte[] index = "1\tA\tB\n2\tC\tD\n".getBytes(StandardCharsets.UTF_8);
            // List packet: type 1, the index's byte length, the song count 2, the index bytes,
            // then the three ints 0, 1 and 0.
            out.write(1);
            out.writeInt(index.length);
            out.writeInt(2);
            out.write(index);
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(0);
            out.write(after);
        }
        SongListReceiver receiver = new SongListReceiver(InetAddress.getByName("127.0.0.1"), null);
        receiver.handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                // Copied because Looper recycles a message once handleMessage returns.
                messages.add(Message.obtain(message));
            }
        };
        receiver.start();
        box = server.accept();
        box.getOutputStream().write(bytes.toByteArray());
        // Half-closing gives the receiver end of stream right after the last prepared byte.
        box.shutdownOutput();
        // Every test relies on what 3 being posted last, so this waits for it rather than for a
        // message count.
        Loop.until(() -> !messages.isEmpty() && messages.get(messages.size() - 1).what == 3, 10);
    }

    private static byte[] packet(int type, String text) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(type);
        // A null text writes length -1 and no bytes, the case the null test reads.
        out.writeInt(text == null ? -1 : text.length());
        out.write(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }

    private List<Integer> whats()
    {
        List<Integer> whats = new ArrayList<Integer>();
        for (Message message : messages)
        {
            whats.add(message.what);
        }
        return whats;
    }

    private Message first(int what)
    {
        for (Message message : messages)
        {
            if (message.what == what)
            {
                return message;
            }
        }
        return null;
    }

    @Test
    public void pendingPacketsBeforeTheListAreSkippedAndTheIndexLoaded() throws Exception
    {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        pending.write(packet(63, "9\tX\tY\n"));
        // Built by hand rather than by packet(); it must be consumed together with the packets
        // around it before the list, or the index would not load.
        pending.write(new byte[] {31, 1, 52, 0, 0, 0, 1, 0, 0, 0, 2, 9, 0, 0, 0, 4, 1, 87, 0, 0, 0, 1, 0, 0, 0, 1, 'W'});
        pending.write(packet(14, "2 7"));
        session(pending.toByteArray(), new byte[0]);
        // Against the closing test's 23, 35, 12, 3, the pending packets add 5, 7 and 8, and the
        // list adds 1.
        assertEquals(List.of(23, 35, 12, 5, 7, 8, 1, 3), whats());
        assertEquals(2, JNI.getInstance().getCount());
        // find(2) gives the second index line, whose fields C and D are joined by " - ".
        assertEquals("C - D", JNI.getInstance().find(2).toString());
    }

    @Test
    public void boxClosingBeforeTheListEndsTheSession() throws Exception
    {
        session(null, null);
        assertEquals(List.of(23, 35, 12, 3), whats());
    }

    @Test
    public void emptyBlankAndNegativeLengthsPostNull() throws Exception
    {
        ByteArrayOutputStream after = new ByteArrayOutputStream();
        after.write(packet(63, " \n "));
        after.write(packet(62, null));
        after.write(packet(14, ""));
        after.write(packet(64, ""));
        after.write(packet(72, "3\tE\tF\n\n4\tG\tH"));
        // Empty pending puts the list right after the handshake, and the packets in after follow
        // it.
        session(new byte[0], after.toByteArray());
        assertNull(first(25).obj);
        assertNull(first(26).obj);
        assertNull(first(4).obj);
        assertNull(first(24).obj);
        // The blank line between the two songs is skipped, leaving 2.
        assertEquals(2, ((Song[]) first(36).obj).length);
    }

    @Test
    public void buttonEventsReadTheShortAndTheLongForm() throws Exception
    {
        // Short: key 5 and the next type byte 31. Long: key 6, marker 1, an ignored byte, action 2.
        session(new byte[0], new byte[] {89, 5, 31, 1, 89, 6, 1, 9, 2, 14, 0, 0, 0, 3, '2', ' ', '7'});
        Message shortForm = first(56);
        assertEquals(5, shortForm.arg1);
        assertEquals(5, shortForm.arg2);
        assertEquals(1, first(14).arg1);
        // The long form is the later of the two 56 messages, found by its index in whats().
        Message longForm = messages.get(whats().lastIndexOf(56));
        assertEquals(6, longForm.arg1);
        assertEquals(2, longForm.arg2);
        assertArrayEquals(new int[] {2, 7}, (int[]) first(4).obj);
    }

    @Test
    public void payloadOverSixteenMebibytesEndsTheSession() throws Exception
    {
        // Bytes 1, 0, 0, 1 read as one big-endian int give 16,777,217, one over 16 MiB
        // (16,777,216), and no payload follows.
        session(new byte[0], new byte[] {64, 1, 0, 0, 1});
        assertNull(first(24));
        assertEquals(3, messages.get(messages.size() - 1).what);
    }
}
