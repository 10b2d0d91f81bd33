/*
 * Dialog button handler that dismisses the dialog reporting the click, whatever button was
 * pressed.
 */
package app.account;

import android.content.DialogInterface;

public final class DismissAlertListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
