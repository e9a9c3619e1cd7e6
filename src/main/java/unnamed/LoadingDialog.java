/*
 * Wraps a ProgressDialog built for an activity, so callers can close it without checking its
 * state.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

public final class LoadingDialog
{
    public final ProgressDialog dialog;

    public LoadingDialog(Activity activity)
    {
        dialog = new ProgressDialog(activity);
    }

    public final void hide()
    {
        // The isShowing guard lets hide be called any number of times.
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }
    }
}
