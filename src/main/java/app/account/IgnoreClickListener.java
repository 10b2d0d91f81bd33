/*
 * Dialog button handler whose click body is empty, so the click is dropped.
 */
package app.account;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
