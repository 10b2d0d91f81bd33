package app.account;

/**
 * Same action as ShowReplyDialogRunnable: shows the reply dialog from HomeFragment's statics.
 */
public final class ReloadBillsRunnable implements Runnable {
    public ReloadBillsRunnable() {
    }

    @Override
    public final void run() {
        HomeFragment.showWhatsappReplyDialog(HomeFragment.hostActivity, HomeFragment.fragmentManager);
    }
}
