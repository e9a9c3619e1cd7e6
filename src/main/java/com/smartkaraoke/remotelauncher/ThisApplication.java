/*
 * Process-wide state shared by the screen, the tasks and the session: the application context, the
 * current session, and cover bitmaps decoded once in onCreate, which the platform runs before any
 * activity is created.
 */
package com.smartkaraoke.remotelauncher;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import unnamed.Song;
import unnamed.SongListReceiver;

/**
 * The Application named in the manifest. Its statics are shared by the screen and the session.
 */
public final class ThisApplication extends Application
{
    public static Context appContext;
    // The running session with the box, or null while disconnected.
    public static SongListReceiver session;
    public static boolean connectRequested;
    public static Bitmap defaultCover;
    public static Bitmap soundcloudCover;
    // The first non-empty top song list received.
    public static Song[] cachedTopSongs;

    @Override
    public final void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
        // resetState and showSong put defaultCover on the now-playing image.
        defaultCover = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
        soundcloudCover = BitmapFactory.decodeResource(getResources(), R.drawable.soundcloud_cover);
    }
}
