/*
 * Fetches a drawable by resource id from the context's resources in one call.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableUtils
{
    public static Drawable getDrawable(Context context, int id)
    {
        return context.getResources().getDrawable(id);
    }
}
