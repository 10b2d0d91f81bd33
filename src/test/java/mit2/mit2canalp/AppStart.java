/*
 * Drives one cold start as a device would. It prepares the host and builds the splash activity,
 * then lets its delayed work run. Finally it builds the main activity from the intent the splash
 * started and waits for server replies, showing each screen in turn.
 */
package mit2.mit2canalp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (./build.sh start): runs the app in Robolectric as a device would, from the
 * splash screen to the main window, against the backend replacement. It prints the visible texts
 * of each screen it shows and saves a PNG of it under target/. Not a test: surefire runs it only
 * when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(splash, "splash");
        // Four seconds of looper time let the splash screen's pending work run, so it has started
        // its next activity before the intent is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.pump(3000);
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Each screen's texts go to standard output before its picture is written.
        System.out.println("== " + name + " (target/" + name + ".png)\n" + Host.texts(activity));
        Host.snapshot(activity, name);
    }
}
