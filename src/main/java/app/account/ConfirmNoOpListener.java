/*
 * Dialog click handler whose onClick is empty, so pressing its button changes no state here.
 */
package app.account;

import android.content.DialogInterface;

public final class ConfirmNoOpListener implements DialogInterface.OnClickListener {
    public ConfirmNoOpListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
