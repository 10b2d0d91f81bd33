/*
 * Closes the dialog that owns the clicked button; nothing else happens on click.
 */
package mit2.mit2canalp;

import android.content.DialogInterface;

public final class ConfirmDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
