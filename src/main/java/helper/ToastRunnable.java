/*
 * Keeps the context and the message fixed at construction, so the toast is built only when run()
 * executes on whichever thread runs this object.
 */
package helper;

import android.content.Context;
import android.widget.Toast;

/** Shows a short toast with the given text when run; posted to the UI thread by its callers. */
public final class ToastRunnable implements Runnable {

    public final Context context;
    public final String text;

    public ToastRunnable(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
