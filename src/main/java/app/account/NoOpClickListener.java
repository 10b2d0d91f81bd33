package app.account;

import android.content.DialogInterface;

/**
 * Empty handler, so this button runs no code of its own.
 * Click handler with no effect; the handler itself never dismisses the dialog.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
