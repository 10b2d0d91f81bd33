package app.account;

import android.content.DialogInterface;

/**
 * Empty handler for dialog buttons whose click needs no extra action.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
