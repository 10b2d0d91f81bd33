/*
 * Dialog click handler that dismisses the dialog it belongs to, ignoring which button index was
 * pressed.
 */
package app.account;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnClickListener {
    public DialogCloseListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
