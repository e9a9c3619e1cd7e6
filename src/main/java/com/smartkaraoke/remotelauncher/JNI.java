/*
 * A process-wide song index: initData reads a block of UTF-8 lines from a file into Song objects,
 * filter narrows them into rows, getCount and get read rows by position, and find searches every
 * song by id. Both lists are shared state under one monitor, so a load, a filter and a read never
 * interleave. songs always holds the full set, while rows is only ever cleared and refilled in
 * place. After releaseData, filter, find and checkConnect all see nothing loaded.
 */
package com.smartkaraoke.remotelauncher;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import unnamed.Logger;
import unnamed.Song;
import unnamed.StringUtils;

/**
 * The song index, loaded from data.idx. Its rows are the songs that the last filter kept; every
 * method is synchronized, since the session loads it while the screen reads it.
 */
public final class JNI
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final JNI instance = new JNI();

    // All songs of the index, or null while none is loaded.
    private ArrayList<Song> songs;
    private final ArrayList<Song> rows = new ArrayList<Song>();

    public static JNI getInstance()
    {
        return instance;
    }

    /**
     * Reads length bytes of song lines from path and keeps the first count songs, all shown.
     */
    public final synchronized void initData(int count, String path, int length)
    {
        // length must be the exact byte count to read; readFully throws EOFException, an
        // IOException, when the file is shorter, and the load is then abandoned.
        byte[] data = new byte[length];
        try (DataInputStream input = new DataInputStream(new FileInputStream(path)))
        {
            input.readFully(data);
        }
        catch (IOException e)
        {
            Logger.log("Cannot read the song index: " + e);
            // Returning here leaves the previous songs and rows untouched.
            return;
        }
        String[] lines = StringUtils.splitLines(new String(data, StandardCharsets.UTF_8), '\n');
        songs = new ArrayList<Song>();
        // Both limits apply: count 3 with five lines builds three songs, and count 10 with five
        // lines builds five.
        for (int i = 0; i < lines.length && i < count; ++i)
        {
            songs.add(new Song(lines[i]));
        }
        // A new load shows every song again and drops any earlier filter.
        rows.clear();
        rows.addAll(songs);
    }

    public final synchronized void releaseData()
    {
        songs = null;
        rows.clear();
    }

    /**
     * Keeps the songs whose artist and title contain the two texts, ignoring case; an empty text
     * matches all.
     */
    public final synchronized void filter(String artist, String title)
    {
        rows.clear();
        if (songs == null)
        {
            return;
        }
        String artistText = artist.toLowerCase();
        String titleText = title.toLowerCase();
        for (Song song : songs)
        {
            // contains with an empty text is always true, so filter("", "love") keeps every song
            // whose title holds "love" in any case, such as "Endless Love".
            if (song.artist.toLowerCase().contains(artistText) && song.title.toLowerCase().contains(titleText))
            {
                rows.add(song);
            }
        }
    }

    public final synchronized int getCount()
    {
        return rows.size();
    }

    public final synchronized Song get(int position)
    {
        // position counts within rows, so it must be below getCount as of the latest filter.
        return rows.get(position);
    }

    // The song of the whole index with that id, or null.
    public final synchronized Song find(int id)
    {
        if (songs != null)
        {
            for (Song song : songs)
            {
                if (song.id == id)
                {
                    return song;
                }
            }
        }
        return null;
    }

    // True while an index is loaded.
    public final synchronized boolean checkConnect(Context context)
    {
        // context is not used; the result only shows whether initData has succeeded since the last
        // releaseData.
        return songs != null;
    }
}
