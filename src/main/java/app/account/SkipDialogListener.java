/*
 * DialogInterface.OnClickListener whose onClick leaves the dialog and all other state untouched.
 */
package app.account;

import android.content.DialogInterface;

public final class SkipDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
