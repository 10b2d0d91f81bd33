package mit2.mit2canalp;

/**
 * Posted by MainActivity.onActivityResult to the main looper; it carries an empty UiCallback and
 * has nothing to do when it runs.
 */
public final class CallbackRunnable implements Runnable {

    public final MainActivity.UiCallback callback;

    public CallbackRunnable(MainActivity.UiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
    }
}
