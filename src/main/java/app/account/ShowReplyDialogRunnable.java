/*
 * Runnable whose run() passes HomeFragment's static hostActivity and fragmentManager, read at run
 * time and not at construction, to showWhatsappReplyDialog.
 */
package app.account;

/**
 * Shows the reply dialog with HomeFragment's static activity and fragment manager.
 */
public final class ShowReplyDialogRunnable implements Runnable {
    public ShowReplyDialogRunnable() {
    }

    @Override
    public final void run() {
        HomeFragment.showWhatsappReplyDialog(HomeFragment.hostActivity, HomeFragment.fragmentManager);
    }
}
