/*
 * Runnable that, each time it runs, hands HomeFragment's static hostActivity and fragmentManager,
 * as they stand at that moment, to showWhatsappReplyDialog.
 */
package app.account;

/**
 * Same action as ShowReplyDialogRunnable: shows the reply dialog from HomeFragment's statics.
 */
public final class ShowStoredBannerRunnable implements Runnable {
    public ShowStoredBannerRunnable() {
    }

    @Override
    public final void run() {
        HomeFragment.showWhatsappReplyDialog(HomeFragment.hostActivity, HomeFragment.fragmentManager);
    }
}
