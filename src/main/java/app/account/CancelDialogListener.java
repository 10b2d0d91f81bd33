package app.account;

import android.content.DialogInterface;

/**
 * Empty click handler; clicking changes no state here.
 * Empty handler; the click triggers no action of its own.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
