/*
 * Dismisses the dialog whose button was clicked, and takes no other action.
 */
package mit2.mit2canalp;

import android.content.DialogInterface;

public final class AcknowledgeListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
