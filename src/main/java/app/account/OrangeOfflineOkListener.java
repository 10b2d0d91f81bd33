/*
 * Does nothing on click, so its dialog button simply dismisses the dialog.
 */
package app.account;

import android.content.DialogInterface;

public final class OrangeOfflineOkListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
    }
}
