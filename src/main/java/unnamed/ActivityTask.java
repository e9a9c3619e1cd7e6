/*
 * Runnables that act for the tablet screen. The timer and dialog kinds touch views and are posted
 * on the screen's handler. The request kinds write to the session socket and are started on their
 * own threads, as DialogButtonListener does for kind 4.
 */
package unnamed;

import com.smartkaraoke.remotelauncher.TabletActivity;
import com.smartkaraoke.remotelauncher.ThisApplication;

import java.io.IOException;

/**
 * kind 1 is the timer tick and 2 the delayed timer stop, both on the main thread; 6 shows the
 * download dialog. Kinds 3, 4, 5, 7 and 12 ask the box for now playing, the queue, the top songs,
 * the room controls with the timer status, and the play state: each request is the type byte of
 * the packet wanted, sent through the current session, and none is sent without one.
 */
public final class ActivityTask implements Runnable
{
    public final TabletActivity activity;
    public final int kind;

    public ActivityTask(TabletActivity activity, int kind)
    {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run()
    {
        // The tick reposts this same object, so a single removeCallbacks(timerTask) stops the
        // whole chain.
        if (kind == 1)
        {
            activity.refreshControls();
            // The countdown ticks each second while the timer runs.
            if (activity.timerRunning)
            {
                activity.messageHandler.postDelayed(this, 1000L);
            }
            return;
        }
        if (kind == 2)
        {
            // Clearing the flag makes refreshControls drop the pending mark.
            activity.timerStopPending = false;
            activity.refreshControls();
            return;
        }
        if (kind == 6)
        {
            // downloadMessage must be set before this runs, as DownloadTask does.
            activity.downloadDialog.setMessage(activity.downloadMessage);
            activity.downloadDialog.show();
            return;
        }
        // Read once, so the session cannot change between the null check and the send.
        SongListReceiver session = ThisApplication.session;
        if (session == null)
        {
            return;
        }
        try
        {
            if (kind == 3)
            {
                session.sendByte((byte) 64);
            }
            else if (kind == 4)
            {
                session.sendByte((byte) 63);
            }
            else if (kind == 5)
            {
                session.sendByte((byte) 72);
            }
            else if (kind == 7)
            {
                session.sendByte((byte) 127);
                // 0x82 is too large for a signed byte; the cast keeps its low eight bits, so the
                // byte on the wire is 0x82.
                session.sendByte((byte) 0x82);
            }
            else if (kind == 12)
            {
                session.sendByte((byte) 31);
            }
        }
        catch (IOException e)
        {
            // A failed request is only logged; nothing posts a disconnect from here.
            Logger.log("Request failed: " + e);
        }
    }
}
