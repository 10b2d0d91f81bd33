/*
 * Dialog click listener with an empty onClick, so a click triggers no action.
 */
package app.account;

import android.content.DialogInterface;

public final class OkDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
