/*
 * Dialog button listener that dismisses its dialog, whichever button was pressed.
 */
package app.account;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
