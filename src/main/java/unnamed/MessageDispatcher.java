/*
 * Handles only messages whose what is 1, by calling process() on the RemoteSession in obj;
 * returning false for any other what lets the Handler handle it itself.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public final class MessageDispatcher implements Handler.Callback
{
    public MessageDispatcher()
    {
    }

    @Override
    public final boolean handleMessage(Message message)
    {
        if (message.what == 1)
        {
            RemoteSession session = (RemoteSession) message.obj;
            session.process();
            return true;
        }
        return false;
    }
}
