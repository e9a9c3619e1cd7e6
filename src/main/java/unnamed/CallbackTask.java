/*
 * Session housekeeping that runs off the main thread. onDestroy starts kind 7 with the session it
 * is dropping. Kind 12 probes the live session and turns a failed write into the same disconnect
 * message that the other paths use.
 */
package unnamed;

import android.os.Handler;

import com.smartkaraoke.remotelauncher.ThisApplication;

import java.io.IOException;

/**
 * kind 7 ends the session given (stopped, socket closed); kind 12 checks the current session with
 * a zero byte and posts what 3 to the handler given when that fails.
 */
public final class CallbackTask implements Runnable
{
    public final int kind;
    public final Object object;

    public CallbackTask(int kind, Object object)
    {
        this.kind = kind;
        this.object = object;
    }

    @Override
    public final void run()
    {
        if (kind == 7)
        {
            SongListReceiver session = (SongListReceiver) object;
            // The flag is set before the socket is closed; a session without a socket is only
            // marked stopped.
            session.stopped = true;
            try
            {
                if (session.socket != null)
                {
                    session.socket.close();
                }
            }
            catch (IOException e)
            {
                Logger.log("Closing the session failed: " + e);
            }
            return;
        }
        if (kind == 12)
        {
            try
            {
                // Catching Exception also covers a session field already cleared to null, which
                // likewise posts what 3.
                ThisApplication.session.sendByte((byte) 0);
            }
            catch (Exception e)
            {
                ((Handler) object).obtainMessage(3).sendToTarget();
            }
        }
    }
}
