package app.account;

import android.content.DialogInterface;

/**
 * Dismisses the dialog whichever button was pressed.
 */
public final class DialogDismissListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        dialog.dismiss(); //ferme automatiquement la boite de dialog
    }
}
