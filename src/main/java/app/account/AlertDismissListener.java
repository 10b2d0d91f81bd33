package app.account;

import android.content.DialogInterface;

public final class AlertDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Clearing this stops the next AchatListFragment.onResume from showing the success dialog again.
        AchatListFragment.resultStatus = "";
        dialogInterface.dismiss();
    }
}
