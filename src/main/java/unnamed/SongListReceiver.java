/*
 * Background thread that connects to port 6789 at the given address, runs a fixed handshake, and
 * then turns everything the peer sends into Android Handler messages. In run it first requests a
 * set of values and reads the replies until type 23 arrives. It then requests the song list, skips
 * any packets sent before the list's marker byte, and streams the list into a file that it passes
 * to JNI. Next come trailing settings, then what 1, then a loop that reads one type byte at a time
 * and decodes the payload that type carries. Any exception ends the thread and, when a handler is
 * set, posts what 3.
 */
package unnamed;

import android.os.Handler;

import com.smartkaraoke.remotelauncher.JNI;
import com.smartkaraoke.remotelauncher.ThisApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SongListReceiver extends Thread
{
    public final Object lock = new Object();
    public final InetAddress address;
    /**
     * Every decoded message goes here. Each post checks for null, so a null handler drops output
     * while reads continue.
     */
    public Handler handler;
    public final int port;
    /**
     * Makes the send methods do nothing and ends run's read loop on its next pass; run also sets
     * it when the stream ends.
     */
    public boolean stopped = false;
    public Socket socket;
    public OutputStream output;
    /**
     * The stream beneath input, kept as its own field so readButtonEvent can
     * push a peeked byte back beneath the DataInputStream; the buffer holds 8 bytes.
     */
    public PushbackInputStream pushbackInput;
    /**
     * Every read goes through this stream, so bytes unread into pushbackInput are the next ones it
     * returns.
     */
    public DataInputStream input;
    public DataOutputStream dataOutput;

    public SongListReceiver(InetAddress address, TabletMessageHandler handler)
    {
        // The port is fixed; callers choose only the address.
        this.port = 6789;
        this.address = address;
        this.handler = handler;
        setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Writes value as four big-endian bytes and flushes so it leaves at once. Once stopped, it
     * returns without writing. dataOutput is only created in run, so callers must wait until run
     * has connected.
     */
    public final void sendInt(int value) throws IOException
    {
        if (stopped)
        {
            return;
        }
        dataOutput.writeInt(value);
        dataOutput.flush();
    }

    /**
     * Writes the whole array and flushes. It has the same stopped check and the same need for run
     * to have connected as sendInt.
     */
    public final void sendBytes(byte[] data) throws IOException
    {
        if (stopped)
        {
            return;
        }
        dataOutput.write(data);
        dataOutput.flush();
    }

    /**
     * Writes the low 8 bits of value straight to the socket stream, without going through
     * dataOutput, and flushes.
     */
    public final void sendByte(byte value) throws IOException
    {
        if (stopped)
        {
            return;
        }
        output.write(value);
        output.flush();
    }

    /**
     * Throws for lengths above 16777216 bytes (2^24, 16 MiB). It has no lower bound, so callers
     * test length > 0 first, which keeps new byte[length] from being given a negative size.
     */
    private static void checkPayloadLength(int length) throws IOException
    {
        if (length > 16777216)
        {
            throw new IOException("Invalid payload length: " + length);
        }
    }

    public final void postByte(int what, byte value)
    {
        if (handler != null)
        {
            // The cast sign-extends: a byte sent as 200 arrives here as -56 in arg1.
            handler.obtainMessage(what, (int) value, 0).sendToTarget();
        }
    }

    /**
     * Reads the replies to the request that run sends. Types 61, 71, 54, 60 and 86 each carry one
     * byte, forwarded as whats 23, 35, 43, 45 and 49. Types 89, 127 and -126 use the shared
     * decoders. Type 23 ends this phase. Any other type byte is dropped without reading a payload.
     * At end of stream it logs and returns normally, so run goes on to the next step.
     */
    public final void readCapabilities() throws IOException
    {
        int first;
        while ((first = input.read()) != -1)
        {
            // read() returns 0 to 255, and the cast makes values above 127 negative, so -126
            // matches a received 130.
            byte type = (byte) first;
            if (type == 23)
            {
                int value = input.readInt();
                if (value > 0 && handler != null)
                {
                    handler.obtainMessage(12, value, 0).sendToTarget();
                }
                // Returns whether or not the value was posted; a value of 0 or less still ends the
                // phase.
                return;
            }
            if (type == 61)
            {
                postByte(23, input.readByte());
            }
            else if (type == 71)
            {
                postByte(35, input.readByte());
            }
            else if (type == 54)
            {
                postByte(43, input.readByte());
            }
            else if (type == 60)
            {
                postByte(45, input.readByte());
            }
            else if (type == 86)
            {
                postByte(49, input.readByte());
            }
            else if (type == 89)
            {
                readButtonEvent();
            }
            else if (type == 127)
            {
                readDeviceInfo();
            }
            else if (type == -126)
            {
                readStatus();
            }
        }
        Logger.log("Socket closed while reading capabilities");
    }

    /**
     * Layout: one flag byte (1 means running) followed by a big-endian int value.
     */
    public final void readStatus() throws IOException
    {
        boolean running = input.readByte() == 1;
        int value = input.readInt();
        if (handler != null)
        {
            // Posted as what 1000, carrying a new PlaybackState built from the value and the flag.
            handler.obtainMessage(1000, new PlaybackState(value, running)).sendToTarget();
        }
    }

    /**
     * Reads 38 bytes: two flag bytes, where only 1 means true, then nine big-endian ints, taken in
     * the order they are passed to DeviceCapabilities and posted as what 57.
     */
    public final void readDeviceInfo() throws IOException
    {
        boolean enabled = input.readByte() == 1;
        boolean panelVisible = input.readByte() == 1;
        int mode = input.readInt();
        int firstLevel = input.readInt();
        int secondLevel = input.readInt();
        int thirdLevel = input.readInt();
        int firstSetting = input.readInt();
        int secondSetting = input.readInt();
        int thirdSetting = input.readInt();
        int fourthSetting = input.readInt();
        int fifthSetting = input.readInt();
        DeviceCapabilities capabilities = new DeviceCapabilities(
            enabled, panelVisible, mode, firstLevel, secondLevel, thirdLevel,
            firstSetting, secondSetting, thirdSetting, fourthSetting, fifthSetting);
        if (handler != null)
        {
            handler.obtainMessage(57, capabilities).sendToTarget();
        }
    }

    /**
     * In the short form a single byte is used as both arg1 and arg2 of what 56. Because
     * available() counts only bytes already buffered, the extended form is recognised only when at
     * least 3 more bytes have arrived. In that form a peeked 0 or 1 is followed by a byte that is
     * thrown away and a byte that replaces keyAction. Example: bytes 5, 1, 9, 2 post arg1 5 and
     * arg2 2.
     */
    public final void readButtonEvent() throws IOException
    {
        byte keyCode = input.readByte();
        byte keyAction = keyCode;
        // An optional extended form follows; otherwise the peeked byte is pushed back.
        if (input.available() >= 3)
        {
            int next = input.read();
            if (next == 0 || next == 1)
            {
                input.readByte();
                keyAction = input.readByte();
            }
            else
            {
                // At most one byte is unread here, well within the pushback buffer's capacity.
                pushbackInput.unread(next);
            }
        }
        if (handler != null)
        {
            handler.obtainMessage(56, keyCode, keyAction).sendToTarget();
        }
    }

    // Consumes pending packets until the song list marker (1) arrives.
    public final void readSongList() throws IOException
    {
        // Each pending type is skipped by reading exactly the payload that run's live loop reads
        // for the same type, so the stream stays aligned. It returns on the marker, on an unknown
        // type, on a bad length, or at end of stream, and in every case run then reads the list
        // header from wherever the stream stands.
        int first;
        while ((first = input.read()) != -1)
        {
            // The marker is tested on the raw int before the cast, since 1 is not one of the skip
            // types.
            if (first == 1)
            {
                return;
            }
            byte type = (byte) first;
            if (type == 89)
            {
                readButtonEvent();
            }
            else if (type == 127)
            {
                readDeviceInfo();
            }
            else if (type == -126)
            {
                readStatus();
            }
            else if (type == 62 || type == 72 || type == 63 || type == 64)
            {
                int length = input.readInt();
                // Unlike checkPayloadLength, this also rejects negative lengths and accepts 0,
                // which skips nothing.
                if (length >= 0 && length <= 16777216)
                {
                    byte[] buffer = new byte[8192];
                    int offset = 0;
                    while (offset < length)
                    {
                        // The payload is read in pieces and thrown away rather than held. Example:
                        // length 20000 reads at most 8192, then 8192, then 3616.
                        int read = input.read(buffer, 0, Math.min(buffer.length, length - offset));
                        if (read < 0)
                        {
                            Logger.log("Socket closed while skipping pending packet");
                            return;
                        }
                        offset += read;
                    }
                }
                else
                {
                    Logger.log("Invalid pending packet length: " + length);
                    return;
                }
            }
            else if (type == 23 || type == 27 || type == 38)
            {
                // Types 23, 27 and 38 each carry one int.
                input.readInt();
            }
            else if (type == 31 || type == 39 || type == 8 || type == 19)
            {
                // Types 31, 39, 8 and 19 each carry one byte.
                input.readByte();
            }
            else if (type == 52 || type == 58)
            {
                // Types 52 and 58 carry two ints.
                input.readInt();
                input.readInt();
            }
            else if (type == 9)
            {
                // Type 9 carries an int followed by a byte.
                input.readInt();
                input.readByte();
            }
            else if (type == 14 || type == 87)
            {
                // Type 87 puts a subtype int before its length; a length of 0 or less carries no
                // text.
                if (type == 87)
                {
                    input.readInt();
                }
                int length = input.readInt();
                if (length > 0)
                {
                    checkPayloadLength(length);
                    input.readFully(new byte[length]);
                }
            }
            else
            {
                // An unknown type has no known payload size, so skipping has to stop here.
                Logger.log("Invalid song list action: " + first);
                return;
            }
        }
        Logger.log("Socket closed before song list");
    }

    @Override
    public final void run()
    {
        try
        {
            socket = new Socket();
            // Waits up to 5000 ms to connect. A timeout or refusal throws, and the catch at the
            // end posts what 3.
            socket.connect(new InetSocketAddress(address, port), 5000);
            socket.setReuseAddress(true);
            output = socket.getOutputStream();
            // Capacity 8 covers the 4 bytes unread after the list request and the 1 byte
            // readButtonEvent may unread.
            pushbackInput = new PushbackInputStream(socket.getInputStream(), 8);
            input = new DataInputStream(pushbackInput);
            dataOutput = new DataOutputStream(output);
            // Requests in one burst the values that readCapabilities reads. 23 is sent last, and
            // its reply is the one that ends readCapabilities.
            output.write(61);
            output.write(71);
            output.write(54);
            output.write(60);
            output.write(86);
            output.write(23);
            output.flush();
            readCapabilities();
            final String dataPath = StringUtils.dataDir(ThisApplication.appContext).getAbsolutePath() + "/com.smartkaraoke/data.idx";
            File dataFile = new File(dataPath);
            // Any earlier list file is removed before the new one is requested.
            if (dataFile.exists())
            {
                dataFile.delete();
            }
            // Byte 1 requests the song list. Its reply begins with marker 1, which readSongList
            // waits for.
            output.write(1);
            output.flush();
            // available() stays 0 after end of stream, so the first 4 bytes are read with a
            // blocking read, which throws there, and pushed back for readSongList. The poll below
            // then finds them buffered and does not wait.
            byte[] firstBytes = new byte[4];
            input.readFully(firstBytes);
            pushbackInput.unread(firstBytes);
            while (input.available() < 4)
            {
                Thread.sleep(100L);
            }
            readSongList();
            // The header is two big-endian ints, the list's byte length and then its entry count.
            // The length is capped at 268435456 bytes (2^28, 256 MiB).
            int totalLength = input.readInt();
            final int songCount = input.readInt();
            if (totalLength < 0 || songCount < 0 || totalLength > 268435456)
            {
                throw new IOException("Invalid song list header len=" + totalLength + " count=" + songCount);
            }
            byte[] buffer = new byte[64000];
            int sent = 0;
            FileOutputStream outputStream = new FileOutputStream(dataPath);
            try
            {
                while (sent < totalLength)
                {
                    // Each read asks for no more than what is left. Example: totalLength 150000
                    // reads at most 64000, then 64000, then 22000.
                    int bytesToRead = sent + buffer.length > totalLength ? totalLength - sent : buffer.length;
                    int read = input.read(buffer, 0, bytesToRead);
                    if (read < 0)
                    {
                        // Stopping early would leave a short file with the rest of the stream out
                        // of step, so a short stream throws instead.
                        throw new IOException("Socket closed while reading song list");
                    }
                    outputStream.write(buffer, 0, read);
                    sent += read;
                }
                outputStream.flush();
            }
            finally
            {
                // The file is closed on a failed transfer too.
                outputStream.close();
            }
            // The old data is released before initData is given the new count, file path and byte
            // length.
            JNI.getInstance().releaseData();
            JNI.getInstance().initData(songCount, dataPath, totalLength);
            // A length-prefixed text whose tab-separated fields go out as a String[] with what 5,
            // so "a\tb" posts {"a", "b"}. A length of 0 or less posts null. The bytes are decoded
            // with the platform default charset.
            int linesLength = input.readInt();
            if (linesLength > 0)
            {
                checkPayloadLength(linesLength);
                byte[] lineBytes = new byte[linesLength];
                input.readFully(lineBytes);
                String raw = new String(lineBytes);
                String[] lines = raw.split("\t");
                if (handler != null)
                {
                    handler.obtainMessage(5, lines).sendToTarget();
                }
            }
            else if (handler != null)
            {
                handler.obtainMessage(5, null).sendToTarget();
            }
            int volume = input.readInt();
            // Both ints are always consumed to keep the stream aligned, but only 0 or 1 is posted,
            // as what 7 and what 8.
            if (volume == 0 || volume == 1)
            {
                if (handler != null)
                {
                    handler.obtainMessage(7, volume, 0).sendToTarget();
                }
            }
            int continuous = input.readInt();
            if (continuous == 0 || continuous == 1)
            {
                if (handler != null)
                {
                    handler.obtainMessage(8, continuous, 0).sendToTarget();
                }
            }
            if (handler != null)
            {
                // What 1 tells the handler that setup is done and live updates begin.
                handler.obtainMessage(1).sendToTarget();
            }
            // Scratch buffer shared by the payload readers for types 64, 63, 62 and 72.
            byte[] tmp = new byte[8912];
            for (;;)
            {
                if (stopped)
                {
                    break;
                }
                // Sleeps 200 ms before each type byte is read, even when data is already waiting.
                Thread.sleep(200L);
                int value = input.read();
                if (value == -1 && handler != null)
                {
                    // End of stream marks the thread stopped so that sends stop too, then reports
                    // what 3.
                    stopped = true;
                    handler.obtainMessage(3).sendToTarget();
                    break;
                }
                // A type byte of 0 carries no payload and is skipped.
                if (value <= 0)
                {
                    continue;
                }
                // Each type has its own if. The constants differ, so at most one branch runs for a
                // byte, and a type not listed is dropped without reading a payload.
                byte type = (byte) value;
                if (type == 14)
                {
                    // Type 14 carries a length-prefixed text of space-separated ints posted as
                    // int[] with what 14's handler code 4. Example: "3 17 42" posts {3, 17, 42}.
                    // Empty or blank text posts null.
                    int textLength = input.readInt();
                    if (textLength <= 0)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(4, null).sendToTarget();
                        }
                    }
                    else
                    {
                        checkPayloadLength(textLength);
                        byte[] textBytes = new byte[textLength];
                        input.readFully(textBytes);
                        String text = new String(textBytes);
                        if (!StringUtils.isBlank(text))
                        {
                            String[] parts = text.split(" ");
                            int[] ids = new int[parts.length];
                            for (int i = 0; i < parts.length; ++i)
                            {
                                // A part that is not a number throws NumberFormatException, which
                                // reaches the catch below and ends the thread with what 3.
                                ids[i] = Integer.parseInt(parts[i]);
                            }
                            if (ids.length > 0)
                            {
                                if (handler != null)
                                {
                                    handler.obtainMessage(4, ids).sendToTarget();
                                }
                            }
                            else if (handler != null)
                            {
                                handler.obtainMessage(4, null).sendToTarget();
                            }
                        }
                        else if (handler != null)
                        {
                            handler.obtainMessage(4, null).sendToTarget();
                        }
                    }
                }
                if (type == 87)
                {
                    // Type 87 carries a subtype int and a length-prefixed text. Non-blank text is
                    // posted as what 51 with the subtype in arg1; otherwise nothing is posted.
                    int subType = input.readInt();
                    int warningLength = input.readInt();
                    if (warningLength > 0)
                    {
                        checkPayloadLength(warningLength);
                        byte[] warningBytes = new byte[warningLength];
                        input.readFully(warningBytes);
                        String warning = new String(warningBytes);
                        if (!StringUtils.isBlank(warning))
                        {
                            if (handler != null)
                            {
                                handler.obtainMessage(51, subType, 0, warning).sendToTarget();
                            }
                        }
                    }
                }
                if (type == 8)
                {
                    // Type 8 posts 0 or 1 as what 7, the same what as the setup value read before
                    // the loop.
                    byte shuffle = input.readByte();
                    if (shuffle == 0 || shuffle == 1)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(7, shuffle, 0).sendToTarget();
                        }
                    }
                }
                if (type == 9)
                {
                    // Type 9 posts what 6 with the int in arg1 and the sign-extended byte in arg2.
                    int userId = input.readInt();
                    byte online = input.readByte();
                    if (handler != null)
                    {
                        handler.obtainMessage(6, userId, online).sendToTarget();
                    }
                }
                if (type == 19)
                {
                    byte continuous2 = input.readByte();
                    if (continuous2 == 0 || continuous2 == 1)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(8, continuous2, 0).sendToTarget();
                        }
                    }
                }
                if (type == 23)
                {
                    // Types 23 and 27 post their int as what 12 and what 13, but only when it is
                    // positive.
                    int micCount = input.readInt();
                    if (micCount > 0 && handler != null)
                    {
                        handler.obtainMessage(12, micCount, 0).sendToTarget();
                    }
                }
                if (type == 27)
                {
                    int screenId = input.readInt();
                    if (screenId > 0 && handler != null)
                    {
                        handler.obtainMessage(13, screenId, 0).sendToTarget();
                    }
                }
                if (type == 31)
                {
                    // Types 31, 38 and 39 are posted unfiltered as whats 14, 15 and 16.
                    byte playState = input.readByte();
                    if (handler != null)
                    {
                        handler.obtainMessage(14, playState, 0).sendToTarget();
                    }
                }
                if (type == 38)
                {
                    int songId = input.readInt();
                    if (handler != null)
                    {
                        handler.obtainMessage(15, songId, 0).sendToTarget();
                    }
                }
                if (type == 39)
                {
                    byte language = input.readByte();
                    if (handler != null)
                    {
                        handler.obtainMessage(16, language, 0).sendToTarget();
                    }
                }
                if (type == 64)
                {
                    // Type 64 carries one length-prefixed UTF-8 text built into a single Song and
                    // posted as what 24, or null when the length is 0 or less.
                    int songLength = input.readInt();
                    if (songLength <= 0)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(24, null).sendToTarget();
                        }
                    }
                    else
                    {
                        checkPayloadLength(songLength);
                        byte[] songBytes = new byte[songLength];
                        int offset = 0;
                        while (offset < songLength)
                        {
                            // Each read asks for no more than what is left. Example: songLength
                            // 10000 reads at most 8912, then 1088.
                            int toRead = offset + tmp.length > songLength ? songLength - offset : tmp.length;
                            int chunk;
                            // Both read forms ask for at most toRead bytes; the full-buffer form
                            // is used only when toRead equals tmp.length.
                            if (toRead < tmp.length)
                            {
                                chunk = input.read(tmp, 0, toRead);
                            }
                            else
                            {
                                chunk = input.read(tmp);
                            }
                            // Ending before the payload is complete throws, and the catch below
                            // turns that into what 3.
                            if (chunk < 0)
                            {
                                throw new IOException("Socket closed while reading payload");
                            }
                            System.arraycopy(tmp, 0, songBytes, offset, chunk);
                            offset += chunk;
                        }
                        String songData = new String(songBytes, "UTF-8");
                        Song song = new Song(songData);
                        if (handler != null)
                        {
                            handler.obtainMessage(24, song).sendToTarget();
                        }
                    }
                }
                if (type == 63)
                {
                    // Type 63 carries a newline-separated list, one Song per line, posted as what
                    // 25. An empty length or blank text posts null.
                    int queueLength = input.readInt();
                    if (queueLength <= 0)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(25, null).sendToTarget();
                        }
                    }
                    else
                    {
                        checkPayloadLength(queueLength);
                        byte[] queueBytes = new byte[queueLength];
                        int offset = 0;
                        while (offset < queueLength)
                        {
                            int toRead = offset + tmp.length > queueLength ? queueLength - offset : tmp.length;
                            int chunk;
                            if (toRead < tmp.length)
                            {
                                chunk = input.read(tmp, 0, toRead);
                            }
                            else
                            {
                                chunk = input.read(tmp);
                            }
                            if (chunk < 0)
                            {
                                throw new IOException("Socket closed while reading payload");
                            }
                            System.arraycopy(tmp, 0, queueBytes, offset, chunk);
                            offset += chunk;
                        }
                        String queueData = new String(queueBytes, "UTF-8");
                        if (StringUtils.isBlank(queueData))
                        {
                            if (handler != null)
                            {
                                handler.obtainMessage(25, null).sendToTarget();
                            }
                        }
                        else
                        {
                            String[] lines2 = StringUtils.splitLines(queueData, '\n');
                            Song[] songs = new Song[lines2.length];
                            for (int i = 0; i < lines2.length; ++i)
                            {
                                songs[i] = new Song(lines2[i]);
                            }
                            if (songs.length > 0)
                            {
                                if (handler != null)
                                {
                                    handler.obtainMessage(25, songs).sendToTarget();
                                }
                            }
                            else if (handler != null)
                            {
                                handler.obtainMessage(25, null).sendToTarget();
                            }
                        }
                    }
                }
                if (type == 62)
                {
                    // Type 62 reads like 63 but posts as what 26 and has no blank-text check.
                    int queueLength = input.readInt();
                    if (queueLength <= 0)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(26, null).sendToTarget();
                        }
                    }
                    else
                    {
                        checkPayloadLength(queueLength);
                        byte[] queueBytes = new byte[queueLength];
                        int offset = 0;
                        while (offset < queueLength)
                        {
                            int toRead = offset + tmp.length > queueLength ? queueLength - offset : tmp.length;
                            int chunk;
                            if (toRead < tmp.length)
                            {
                                chunk = input.read(tmp, 0, toRead);
                            }
                            else
                            {
                                chunk = input.read(tmp);
                            }
                            if (chunk < 0)
                            {
                                throw new IOException("Socket closed while reading payload");
                            }
                            System.arraycopy(tmp, 0, queueBytes, offset, chunk);
                            offset += chunk;
                        }
                        String queueData = new String(queueBytes, "UTF-8");
                        String[] lines2 = StringUtils.splitLines(queueData, '\n');
                        Song[] songs = new Song[lines2.length];
                        for (int i = 0; i < lines2.length; ++i)
                        {
                            songs[i] = new Song(lines2[i]);
                        }
                        if (handler != null)
                        {
                            handler.obtainMessage(26, songs).sendToTarget();
                        }
                    }
                }
                if (type == 72)
                {
                    // Type 72 reads like 62 but posts as what 36.
                    int opQueueLength = input.readInt();
                    if (opQueueLength <= 0)
                    {
                        if (handler != null)
                        {
                            handler.obtainMessage(36, null).sendToTarget();
                        }
                    }
                    else
                    {
                        checkPayloadLength(opQueueLength);
                        byte[] opQueueBytes = new byte[opQueueLength];
                        int offset = 0;
                        while (offset < opQueueLength)
                        {
                            int toRead = offset + tmp.length > opQueueLength ? opQueueLength - offset : tmp.length;
                            int chunk;
                            if (toRead < tmp.length)
                            {
                                chunk = input.read(tmp, 0, toRead);
                            }
                            else
                            {
                                chunk = input.read(tmp);
                            }
                            if (chunk < 0)
                            {
                                throw new IOException("Socket closed while reading payload");
                            }
                            System.arraycopy(tmp, 0, opQueueBytes, offset, chunk);
                            offset += chunk;
                        }
                        String opQueueData = new String(opQueueBytes, "UTF-8");
                        String[] lines2 = StringUtils.splitLines(opQueueData, '\n');
                        Song[] songs = new Song[lines2.length];
                        for (int i = 0; i < lines2.length; ++i)
                        {
                            songs[i] = new Song(lines2[i]);
                        }
                        if (handler != null)
                        {
                            handler.obtainMessage(36, songs).sendToTarget();
                        }
                    }
                }
                if (type == 52)
                {
                    // Type 52 posts what 39 with the first int in arg1 and the second in arg2.
                    int position = input.readInt();
                    int duration = input.readInt();
                    if (handler != null)
                    {
                        handler.obtainMessage(39, position, duration).sendToTarget();
                    }
                }
                if (type == 58)
                {
                    // Type 58 posts what 58 with its two ints as arg1 and arg2.
                    int status = input.readInt();
                    int downloadId = input.readInt();
                    if (handler != null)
                    {
                        handler.obtainMessage(58, status, downloadId).sendToTarget();
                    }
                }
                if (type == 89)
                {
                    // Types 89, 127 and -126 use the same decoders as in the earlier phases.
                    readButtonEvent();
                }
                if (type == 127)
                {
                    readDeviceInfo();
                }
                if (type == -126)
                {
                    readStatus();
                }
            }
        }
        catch (Exception e)
        {
            // Catches every failure the same way, including connect errors, bad lengths, short
            // reads, number parsing and an interrupted sleep.
            e.printStackTrace();
            if (handler != null)
            {
                handler.obtainMessage(3).sendToTarget();
            }
        }
    }
}
