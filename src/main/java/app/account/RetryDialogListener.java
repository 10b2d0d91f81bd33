/*
 * Dialog click handler that does nothing with the dialog or the pressed button.
 */
package app.account;

import android.content.DialogInterface;

public final class RetryDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
