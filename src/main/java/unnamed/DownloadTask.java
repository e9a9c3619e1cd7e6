/*
 * Runs when the box offers a download: it records the offer on the screen, has the screen show it,
 * and sends the start request over the session. It needs a live session that still has a handler,
 * so after onDestroy clears the handler it does nothing.
 */
package unnamed;

import com.smartkaraoke.remotelauncher.TabletActivity;
import com.smartkaraoke.remotelauncher.ThisApplication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shows the download that the box offered and asks the box to start it: request 87, the int id,
 * the int length and the UTF-8 text. The activity is the target of the session's handler.
 */
public final class DownloadTask implements Runnable
{
    public final String text;
    public final int id;

    public DownloadTask(String text, int id)
    {
        this.text = text;
        this.id = id;
    }

    @Override
    public final void run()
    {
        // Read once, so the session field being cleared elsewhere cannot take effect partway
        // through.
        SongListReceiver session = ThisApplication.session;
        if (session == null || session.handler == null)
        {
            return;
        }
        TabletActivity activity = (TabletActivity) ((TabletMessageHandler) session.handler).target;
        activity.downloadMessage = text;
        // Set before the post, because kind 6 reads downloadMessage when it runs.
        activity.downloadId = id;
        session.handler.post(new ActivityTask(activity, 6));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try
        {
            // The request's parts are sent together, so no other request falls between them.
            synchronized (session.lock)
            {
                session.sendByte((byte) 87);
                session.sendInt(id);
                // The length counts UTF-8 bytes, not characters: "Café" has 4 characters and sends
                // 5 bytes.
                session.sendInt(bytes.length);
                session.sendBytes(bytes);
            }
        }
        catch (IOException e)
        {
            Logger.log("Download request failed: " + e);
        }
    }
}
