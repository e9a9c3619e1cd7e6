/*
 * Writes debug lines to logcat under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class Logger
{
    public static void log(String text)
    {
        Log.d("SMART_KARAOKE_REMOTE", text);
    }
}
