/*
 * Dialog click handler that simulates a tap on MainActivity's static acesIcon view, running
 * whatever click listener that view has.
 */
package app.account;

import android.content.DialogInterface;

import mit2.mit2canalp.MainActivity;

public final class PerformMainClickListener implements DialogInterface.OnClickListener {
    public PerformMainClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.acesIcon.performClick();
    }
}
