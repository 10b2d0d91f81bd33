/*
 * Closes the clicked dialog by calling dismiss on it, whichever button triggered the click and
 * whatever index arrives.
 */
package app.account;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public DialogDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
