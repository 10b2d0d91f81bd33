/*
 * Dismisses the dialog whose button was clicked, with no further effect on click.
 */
package mit2.mit2canalp;

import android.content.DialogInterface;

public final class PendingDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
