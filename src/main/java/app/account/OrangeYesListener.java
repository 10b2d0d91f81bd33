/*
 * Empty click handler; its button just closes the dialog.
 */
package app.account;

import android.content.DialogInterface;

public final class OrangeYesListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
    }
}
