package app.account;

import android.content.DialogInterface;

/**
 * Empty handler; the button click does nothing beyond the default.
 */
public final class CloseDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
