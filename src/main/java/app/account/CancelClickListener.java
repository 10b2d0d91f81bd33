package app.account;

import android.content.DialogInterface;

/**
 * Empty handler, so this button runs no code of its own.
 * Click handler that does nothing; the dialog is not dismissed here.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
