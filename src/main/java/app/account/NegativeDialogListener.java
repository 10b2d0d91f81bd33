/*
 * Dialog button listener whose onClick ignores both its dialog and button index.
 */
package app.account;

import android.content.DialogInterface;

public final class NegativeDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
