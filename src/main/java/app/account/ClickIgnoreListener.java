/*
 * Dialog button listener whose handler does nothing; AlertDialog still dismisses itself
 * afterwards.
 */
package app.account;

import android.content.DialogInterface;

public final class ClickIgnoreListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, final int which) {
    }
}
