/*
 * Dialog click handler that dismisses its dialog on any button press, ignoring the passed button
 * index.
 */
package app.account;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
