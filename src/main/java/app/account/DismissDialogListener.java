/*
 * Closes the dialog that owns the pressed button, whichever button it is.
 */
package app.account;

import android.content.DialogInterface;

/**
 * Ferme dialogue obtenu
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) { dialogInterface.dismiss(); }
}
