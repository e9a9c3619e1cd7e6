/*
 * Click handlers for the screen's dialogs that act through the handler given; only kind decides
 * the action, and the dialog and button passed in are ignored.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.smartkaraoke.remotelauncher.TabletActivity;

/**
 * kind 0 (Retry) scans for the box now, kind 1 opens the Wi-Fi settings, kind 2 asks the box for
 * the queue again.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener
{
    public final TabletMessageHandler handler;
    public final int kind;

    public DialogButtonListener(TabletMessageHandler handler, int kind)
    {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        TabletActivity activity = (TabletActivity) handler.target;
        if (kind == 0)
        {
            // The same message that onCreate sends to start the first scan.
            handler.obtainMessage(9).sendToTarget();
        }
        else if (kind == 1)
        {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
        else if (kind == 2)
        {
            // Runs on a new thread, because the request writes to the session socket.
            new Thread(new ActivityTask(activity, 4)).start();
        }
    }
}
