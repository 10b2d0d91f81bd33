/*
 * Gathers the shared setup of the Robolectric tests and the start command. prepare points the app
 * at a backend process started once per JVM, and serve and unserve swap in a test's own HTTP
 * server and back. pump and waitUntil run the main looper against real time so replies arrive,
 * storeAccount writes the seeded subscriber's rows, and texts and snapshot show a screen. State
 * passes through MainActivity's static serverUrl and apiService, so prepare must run before the
 * first activity and unserve must follow every serve.
 */
package mit2.mit2canalp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dao.BouquetDao;
import app.decoder.ApiClientFactory;
import app.dao.CompteDao;
import app.dao.DecoderDao;
import app.model.Customer;
import app.model.Product;
import app.model.Subscription;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the start command and the tests: what a device gives the app before its
 * first activity, the backend replacement's address (a replacement of this JVM's own, so that
 * each test class starts from the seeded state), and ways to let the main looper run and to look
 * at a screen.
 */
public final class Host {

    /** The decoder of the backend replacement's seeded subscriber. */
    public static final String DECODER = "123456789012";

    /**
     * Points MainActivity.serverUrl at the backend replacement. Retrofit hands replies to the main
     * looper only on Android's VM, which Robolectric runs on a plain JVM: say so before the first call.
     */
    public static void prepare() {
        System.setProperty("java.vm.name", "Dalvik");
        // The backend process is started only on the first call; later calls reuse backendUrl.
        if (backendUrl == null) backendUrl = startBackend();
        MainActivity.serverUrl = backendUrl;
        // The home screen's banner loop pops the server's notifications over any screen 5 s on; it runs when a test asks (HomeTest).
        app.account.HomeFragment.isChecking = Boolean.TRUE;
        // FileProvider keeps its roots in a static cache: drop those of an earlier test's folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** The backend replacement's address. */
    public static String backendUrl;

    /** Starts stubs/BackendServer.java on a free port, stopped when the JVM ends; returns its address. */
    private static String startBackend() {
        try {
            // The log file is created in target, which must already exist; the process's output is
            // read back from it to learn the address.
            File log = File.createTempFile("backend", ".log", new File("target"));
            // The port argument 0 lets the server take a free port and report it in its output.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendServer.java", "0")
                    .redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Reads the whole log again after each 100 ms sleep, up to 300 times, so the backend
            // gets about 30 seconds to print its listening line.
            for (int i = 0; i < 300; i++, Thread.sleep(100))
                for (String line : Files.readAllLines(log.toPath()))
                    if (line.startsWith("listening on ")) return line.substring("listening on ".length());
            // The log's text goes into the failure, so a backend that did not start shows why.
            throw new IllegalStateException("backend replacement did not start: " + Files.readString(log.toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A server of the test's own on 127.0.0.1 that answers the app with handler; until unserve, the app calls it. */
    public static HttpServer serve(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        MainActivity.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The API client is rebuilt only after serverUrl holds the new address.
        MainActivity.apiService = new ApiClientFactory(1).createApi();
        return server;
    }

    /** Stops a server of serve and points the app at the backend replacement again. */
    public static void unserve(HttpServer server) {
        server.stop(0);
        // prepare sets serverUrl back to backendUrl without starting a new backend process, since
        // backendUrl is already set.
        prepare();
        MainActivity.apiService = new ApiClientFactory(1).createApi();
    }

    /** Answers an exchange with status 200 and body. */
    public static void answer(HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The body length is sent in the headers before the body is written, and close then ends
        // the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs the main looper for ms milliseconds of real time, so that server replies arrive. */
    public static void pump(long ms) {
        // The condition never holds, so the loop runs for the whole ms.
        waitUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds, for ms milliseconds at most. */
    public static boolean waitUntil(BooleanSupplier condition, long ms) {
        // At least one pass runs even when ms is 0 or less. Each pass idles the main looper first,
        // so work posted by a reply is done before the condition is read. With 50 ms sleeps, 5000
        // ms gives about 100 passes, and an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * A first start of the app (which seeds the bouquets), then the account and decoder rows of the
     * backend replacement's seeded subscriber, as the account form writes them after its sync,
     * with the access right valid for days days.
     */
    public static Subscription storeAccount(int days) {
        // The first start comes before the bouquet lookup, which finds the row by name only once
        // the start has seeded it.
        startMain();
        BouquetDao bouquets = new BouquetDao(RuntimeEnvironment.getApplication());
        bouquets.open();
        Product evasion = bouquets.findByName("Evasion");
        bouquets.close();
        CompteDao accounts = new CompteDao(RuntimeEnvironment.getApplication());
        accounts.open();
        Subscription account = new Subscription();
        account.setName(DECODER);
        account.setSurveyMode(false);
        account.setLastName("Abonne Test");
        account.clearFirstName();
        account.setPhone("699000001");
        account.setCity("Cameroun");
        account.clearStatus();
        account.setReference("699000001");
        account.setNotes("");
        account.clearLabel();
        account.setActive(false);
        account.setProduct(evasion);
        // The L suffix keeps the products long: in int, 25 days (2,160,000,000 ms) would already
        // overflow. A negative days puts the access end in the past.
        account.setExpiryDate(new Date(System.currentTimeMillis() + 20 * 86400000L));
        account.accessEndDate = new Date(System.currentTimeMillis() + days * 86400000L);
        account.resetVersion();
        accounts.insert(account);
        // The account is read back so the returned object is the stored row as the DAO wrote it.
        account = (Subscription) accounts.getAll().get(0);
        accounts.close();

        DecoderDao decoders = new DecoderDao(RuntimeEnvironment.getApplication());
        decoders.open();
        Customer decoder = new Customer();
        decoder.setCity("SUB1");
        decoder.setNotes("KU");   // the group the seeded decoder has
        decoder.setName("Abonne Test");
        // The decoder row points at the account through its reference and shares its expiry date.
        decoder.setAddress(account.getReference());
        decoder.setNumber(DECODER);
        decoder.setBouquet(evasion);
        decoder.setExpiryDate(account.getExpiryDate());
        decoder.setActive(true);
        decoder.setValid(false);
        decoder.setTrial(false);
        decoders.insert(decoder);
        decoders.close();
        return account;
    }

    /** Starts MainActivity as the splash screen does. */
    public static MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The START extra and the view action match ShellTest.start, so both helpers enter
        // MainActivity the same way.
        intent.putExtra("NOTIFICATION_ID", "START");
        intent.setAction(Intent.ACTION_VIEW);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The screen in the main window's fragment container. */
    public static Fragment screen(MainActivity activity) {
        // Idling first lets pending fragment transactions commit; an empty container gives null.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Asks the backend replacement to mark a payment paid, as only a test may. */
    public static String pay(String reference) throws Exception {
        // Sends a plain GET to the backend's pay path; the reply body comes back as UTF-8 text.
        try (InputStream in = new URL(backendUrl + "/stub/pay/" + reference).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The texts of the views a person sees on the activity's window, one a line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown())
            return;
        // Buttons are TextViews too, so their labels are printed as well; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the activity's window into target/NAME.png. */
    public static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
