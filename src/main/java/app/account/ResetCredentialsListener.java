package app.account;

import android.content.DialogInterface;

import mit2.mit2canalp.MainActivity;

public final class ResetCredentialsListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A single space trims to empty, which MobileTvSettingsFragment treats as no saved login.
        MainActivity.mobileTvLogin = " ";
        MainActivity.mobileTvPassword = " ";
        MainActivity.saveSettings();
    }
}
