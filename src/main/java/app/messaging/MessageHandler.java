/*
 * Lazily created singleton that owns a Handler bound to the main thread's looper. Its callback
 * accepts only messages whose what is 0, and under a private lock it requires such a message to
 * carry a payload.
 */
package app.messaging;

import android.os.Looper;
import android.os.Message;

public final class MessageHandler {
    public final Object lock;
    public final android.os.Handler handler;
    public static MessageHandler instance;
    public static class MessagePayload {
    }

    /**
     * Returns the app.messaging.MessageHandler singleton instance, creating it on first use.
     */
    public static MessageHandler getInstance() {
        if (instance == null) {
            instance = new MessageHandler();
        }

        return instance;
    }

    public MessageHandler() {
        lock = new Object();

        handler = new android.os.Handler(Looper.getMainLooper(), new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false leaves other what codes to the Handler's own handleMessage().
                if (msg.what != 0) return false;

                // An obj of any other type throws ClassCastException here.
                MessagePayload payload = (MessagePayload) msg.obj;

                synchronized (lock) {
                    // A message with what == 0 must carry a payload
                    if (payload == null) {
                        throw new NullPointerException();
                    }
                }

                return true;
            }
        });
    }

}
