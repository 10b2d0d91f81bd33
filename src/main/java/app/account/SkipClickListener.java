/*
 * Dialog button handler with an empty body; clicks reach it and nothing follows.
 */
package app.account;

import android.content.DialogInterface;

public final class SkipClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
