/*
 * Builds the connect request dialog in code: a vertical layout holding the request text and an OK
 * button. The click is not handled inline but is sent as a message to the dialog's own handler,
 * which holds the dialog only through a weak reference.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smartkaraoke.remotelauncher.R;

import java.lang.ref.WeakReference;

/**
 * The box's connect request with an OK button. The click goes through a dialog-mode
 * TabletMessageHandler as BUTTON_POSITIVE, whose DialogClickListener dismisses this dialog.
 */
public final class ConnectDialog extends Dialog implements View.OnClickListener
{
    public final TabletMessageHandler handler = new TabletMessageHandler();
    public final Button okButton;

    public ConnectDialog(Activity activity)
    {
        super(activity);
        // A weak reference, so the handler alone does not keep the dialog alive.
        handler.target = new WeakReference<Dialog>(this);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText(R.string.connect_request);
        layout.addView(text);
        okButton = new Button(activity);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(this);
        layout.addView(okButton);
        setContentView(layout);
    }

    @Override
    public final void onClick(View view)
    {
        // BUTTON_POSITIVE becomes the message's what, and the listener travels as its obj.
        handler.obtainMessage(DialogInterface.BUTTON_POSITIVE, new DialogClickListener(0)).sendToTarget();
    }
}
