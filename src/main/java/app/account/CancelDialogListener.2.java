package app.account;

import android.content.DialogInterface;

/**
 * Empty handler; the click triggers no action of its own.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
