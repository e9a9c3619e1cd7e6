/*
 * Tints a view's background with one colour resource, replacing any earlier tint list.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

public final class ViewColors
{
    public static void tintBackground(Context context, int colorId, View view)
    {
        view.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(colorId)));
    }
}
