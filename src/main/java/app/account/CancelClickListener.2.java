package app.account;

import android.content.DialogInterface;

/**
 * Click handler that does nothing; the dialog is not dismissed here.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
