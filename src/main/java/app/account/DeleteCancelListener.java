/*
 * No-op click handler, so the dialog button only closes the dialog.
 */
package app.account;

import android.content.DialogInterface;

public final class DeleteCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
