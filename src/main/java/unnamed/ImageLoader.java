/*
 * Fetches an image from a URL on a new thread for each load, then hands the decoded bitmap and its
 * target view to the main looper. load only starts the thread. run does the network read and the
 * decoding, and posts a message only when both succeed, so the view is never touched off the main
 * thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Reads an image on its own thread and hands it to the main thread as what 1 with a
 * RemoteSession. A failed load is logged and the view keeps its image.
 */
public final class ImageLoader implements Runnable
{
    public final ImageView view;
    public final String url;

    public ImageLoader(ImageView view, String url)
    {
        this.view = view;
        this.url = url;
    }

    public static void load(Context context, ImageView view, String url)
    {
        new Thread(new ImageLoader(view, url)).start();
    }

    @Override
    public final void run()
    {
        Bitmap bitmap;
        // try-with-resources closes the stream whether decoding returns or throws.
        try (InputStream input = new URL(url).openStream())
        {
            bitmap = BitmapFactory.decodeStream(input);
        }
        catch (Exception e)
        {
            Logger.log("Cannot load image " + url + ": " + e);
            return;
        }
        // decodeStream returns null instead of throwing when the bytes are not a decodable image.
        if (bitmap == null)
        {
            Logger.log("Not an image: " + url);
            return;
        }
        // A new Handler on the main looper with MessageDispatcher as its callback, so the view
        // work runs there and not on this thread.
        new Handler(Looper.getMainLooper(), new MessageDispatcher()).obtainMessage(1, new RemoteSession(view, bitmap)).sendToTarget();
    }
}
