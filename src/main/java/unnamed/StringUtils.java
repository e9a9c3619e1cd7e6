/*
 * Static helpers for the data folder, blank checks, splitting text and formatting time.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public final class StringUtils
{
    // The app's files folder; its com.smartkaraoke folder, where data.idx is kept, is made here.
    public static File dataDir(Context context)
    {
        // Returns the files folder itself, not the subfolder. mkdirs does nothing when the folder
        // already exists, and its result is ignored.
        File dir = context.getFilesDir();
        new File(dir, "com.smartkaraoke").mkdirs();
        return dir;
    }

    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text)
    {
        // Whitespace-only text such as "  " counts as blank here, but not as empty.
        return text == null || text.trim().length() == 0;
    }

    // The pieces between separators, empty pieces left out.
    public static String[] splitLines(String text, char separator)
    {
        ArrayList<String> pieces = new ArrayList<String>();
        // For example, "a\n\nb\n" with '\n' gives ["a", "b"].
        for (String piece : text.split(String.valueOf(separator)))
        {
            if (!isEmpty(piece))
            {
                pieces.add(piece);
            }
        }
        return pieces.toArray(new String[0]);
    }

    // Milliseconds as m:ss.
    public static String formatTime(int ms)
    {
        // Integer division drops the fraction: 61500 ms is 61 s, giving "1:01", and 59999 ms gives
        // "0:59".
        int seconds = ms / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
