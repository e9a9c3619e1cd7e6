/*
 * Immutable pair whose process applies the bitmap to its view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

// A loaded image and the view it goes to, handed to the main thread through MessageDispatcher.
public final class RemoteSession
{
    public final ImageView view;
    public final Bitmap bitmap;

    public RemoteSession(ImageView view, Bitmap bitmap)
    {
        this.view = view;
        this.bitmap = bitmap;
    }

    public final void process()
    {
        // This touches the view, so it must run on the main thread.
        view.setImageBitmap(bitmap);
    }
}
