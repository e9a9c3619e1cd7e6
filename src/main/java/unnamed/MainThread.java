/*
 * Returns a new Handler bound to the main looper on each call.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class MainThread
{
    public static Handler handler()
    {
        return new Handler(Looper.getMainLooper());
    }
}
