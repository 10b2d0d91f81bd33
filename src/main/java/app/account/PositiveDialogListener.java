/*
 * Button listener for dialogs whose onClick body is empty and returns at once.
 */
package app.account;

import android.content.DialogInterface;

public final class PositiveDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
