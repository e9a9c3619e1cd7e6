/*
 * A dialog button listener that closes its dialog.
 */
package unnamed;

import android.content.DialogInterface;

// Every kind dismisses the dialog it was clicked in.
public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final int kind;

    public DialogClickListener(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // kind and which play no part.
        dialog.dismiss();
    }
}
