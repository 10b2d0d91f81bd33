/*
 * No-op click handler; pressing its button only dismisses the dialog.
 */
package app.account;

import android.content.DialogInterface;

public final class MtnOfflineOkListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
    }
}
