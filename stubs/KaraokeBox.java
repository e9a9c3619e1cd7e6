// Stand-in for the karaoke box device: the real box sits on the Wi-Fi and cannot be had here,
// so this plain class plays its part for tests and manual runs. It serves the tablet protocol
// on TCP port 6789 (one tablet at a time) and announces itself each second by UDP to port 6789.
// Run alone: java stubs/KaraokeBox.java SONGS [TABLET_ADDRESS]
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

public final class KaraokeBox
{
    // The box listens for the tablet and announces itself to it on this one port.
    private static final int PORT = 6789;
    private static final byte[] ANNOUNCE = "KARAOKE_BOX".getBytes(UTF_8);

    // State the tests may set before or during a run; every answer reads the current values.
    public volatile boolean playing = true;
    public volatile boolean roomEnabled = true, panelVisible = true;
    public volatile int mode = 1, firstLevel = 50, secondLevel = 60, thirdLevel = 70,
        firstSetting = 1, secondSetting = 2, thirdSetting = 3, fourthSetting = 4, fifthSetting = 5;
    public volatile int timerValue = 30;
    public volatile boolean timerRunning = false;

    // The index is sent whole as the file's raw bytes; its lines feed the queue and top lists.
    private final byte[] songBytes;
    private final List<String> songs;
    private final String tabletAddress;

    private volatile boolean running;
    private volatile ServerSocket server;
    private volatile Socket client;
    private volatile DatagramSocket announcer;
    private volatile Thread announceThread;

    public KaraokeBox(String songsPath, String tabletAddress)
    {
        this.tabletAddress = tabletAddress == null ? "127.0.0.1" : tabletAddress;
        try
        {
            songBytes = Files.readAllBytes(Paths.get(songsPath));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // A song is any non-empty line: id TAB title TAB artist [TAB imageUrl].
        songs = Arrays.stream(new String(songBytes, UTF_8).split("\r?\n"))
            .filter(line -> !line.isEmpty()).collect(Collectors.toList());
    }

    public void start() throws IOException
    {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(PORT));
        server = s;
        announcer = new DatagramSocket();
        running = true;
        daemon(this::acceptLoop, "karaoke-box-accept");
        announceThread = daemon(this::announceLoop, "karaoke-box-announce");
    }

    // Closing every socket ends both threads and gives the tablet end of stream at once.
    public void stop()
    {
        running = false;
        closeQuietly(server);
        closeQuietly(client);
        closeQuietly(announcer);
        Thread t = announceThread;
        if (t != null)
        {
            t.interrupt();
        }
    }

    private static Thread daemon(Runnable body, String name)
    {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // Serve one tablet until its connection ends, then accept the next.
    private void acceptLoop()
    {
        while (running)
        {
            try (Socket socket = server.accept())
            {
                client = socket;
                if (running)
                {
                    serve(socket);
                }
            }
            catch (IOException | RuntimeException e)
            {
                // A broken connection ends only that session; a closed server ends the loop.
            }
        }
    }

    // One small datagram each second; a failed send is simply tried again next second.
    private void announceLoop()
    {
        while (running)
        {
            try
            {
                InetAddress to = InetAddress.getByName(tabletAddress);
                announcer.send(new DatagramPacket(ANNOUNCE, ANNOUNCE.length, to, PORT));
            }
            catch (IOException e)
            {
                // Unreachable for now, or closed by stop().
            }
            LockSupport.parkNanos(1_000_000_000L);
        }
    }

    // Every request is one type byte (87 carries a body); unknown bytes are ignored.
    private void serve(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int type;
        while ((type = in.read()) != -1)
        {
            // The answer is built in memory: the type byte, then its values.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(bytes);
            p.writeByte(type);
            switch (type)
            {
                case 61: case 71: p.writeByte(1); break;
                case 54: case 60: case 86: p.writeByte(0); break;
                case 23: p.writeInt(2); break;
                case 1:
                    ints(p, songBytes.length, songs.size());
                    p.write(songBytes);
                    ints(p, 0, 1, 0);
                    break;
                case 64: text(p, songs.isEmpty() ? "" : songs.get(0)); break;
                case 63: text(p, lines(3)); break;
                case 72: text(p, lines(10)); break;
                case 31: p.writeByte(playing ? 1 : 0); break;
                case 127:
                    p.writeByte(roomEnabled ? 1 : 0);
                    p.writeByte(panelVisible ? 1 : 0);
                    ints(p, mode, firstLevel, secondLevel, thirdLevel, firstSetting,
                        secondSetting, thirdSetting, fourthSetting, fifthSetting);
                    break;
                case 0x82:
                    p.writeByte(timerRunning ? 1 : 0);
                    p.writeInt(timerValue);
                    break;
                case 87:
                    // Download: int id, int length, text; answered by progress 50 then 100.
                    int id = in.readInt();
                    in.readFully(new byte[in.readInt()]);
                    bytes.reset();
                    p.writeByte(58);
                    ints(p, 50, id);
                    send(out, bytes.toByteArray());
                    bytes.reset();
                    p.writeByte(58);
                    ints(p, 100, id);
                    break;
                default: continue;
            }
            send(out, bytes.toByteArray());
        }
    }

    // The first count song lines (the queue is the first three), each ending in '\n'.
    private String lines(int count)
    {
        return songs.stream().limit(count).map(line -> line + "\n").collect(Collectors.joining());
    }

    private static void ints(DataOutputStream p, int... values) throws IOException
    {
        for (int v : values)
        {
            p.writeInt(v);
        }
    }

    // Text goes as an int byte length, then its UTF-8 bytes.
    private static void text(DataOutputStream p, String s) throws IOException
    {
        byte[] b = s.getBytes(UTF_8);
        p.writeInt(b.length);
        p.write(b);
    }

    // A whole answer packet goes out in one write; only the serving thread writes.
    private static void send(DataOutputStream out, byte[] packet) throws IOException
    {
        out.write(packet);
        out.flush();
    }

    private static void closeQuietly(Closeable c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (IOException e)
        {
            // Already closed: nothing left to do.
        }
    }

    public static void main(String[] args) throws Exception
    {
        new KaraokeBox(args[0], args.length > 1 ? args[1] : null).start();
        System.out.println("Karaoke box stand-in serving on port " + PORT);
        Thread.sleep(Long.MAX_VALUE);
    }
}
