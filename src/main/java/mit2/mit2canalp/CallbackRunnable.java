/*
 * The callback argument is neither stored nor used, so posting this runnable only schedules an
 * empty step on the looper.
 */
package mit2.mit2canalp;

/**
 * Posted by MainActivity.onActivityResult to the main looper; it takes an empty UiCallback and
 * has nothing to do when it runs.
 */
public final class CallbackRunnable implements Runnable {

    public CallbackRunnable(MainActivity.UiCallback callback) {
    }

    @Override
    public void run() {
    }
}
