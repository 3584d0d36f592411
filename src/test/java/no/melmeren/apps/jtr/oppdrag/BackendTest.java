/*
 * Base class for Robolectric tests that run against a local Backend server on port 8085, seeded
 * from stubs/backend/data.json and keeping its files in a temporary folder. Each test gets a
 * freshly started server before it runs and a stopped one after it. Before the server stops, the
 * sync manager of every app instance the test was handed is cleared. Tests obtain app instances
 * through app() or newDevice(). They drive asynchronous work with waitFor, which pumps the main
 * looper, and use watch and login to capture observable values and login callbacks.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import io.reactivex.rxjava3.core.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The app created from its manifest, and the backend stand-in (stubs/backend) on port 8085.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /**
     * A new folder per test holds the server's files and each device's files dir, so no state
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created anew in startBackend for every test, so a subclass may stop and start it within a
     * test.
     */
    protected Backend backend;
    /**
     * Every app instance handed to the test, so stopBackend can clear each one's sync manager;
     * app() adds its instance at most once, newDevice adds each new instance.
     */
    private final List<JtrApplication> devices = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        // The server reads the seed data and writes into a folder of its own under the test's
        // temporary folder.
        backend = new Backend(8085, new File("stubs/backend/data.json"), folder.newFolder("backend"));
        // Other checkouts on this machine may run their tests too: wait until the port is free
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(200)) {
            try {
                backend.start();
                break;
            } catch (BindException e) {
                // Retries every 200 ms while another process holds the port, and rethrows the
                // BindException once the ten-minute (600000 ms) deadline has passed.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void stopBackend() {
        // Sync managers are cleared first, while the server is still running.
        for (JtrApplication device : devices) {
            device.getModelSyncManager().clear();
        }
        backend.stop();
    }

    protected JtrApplication app() {
        // The application Robolectric created for this test; repeated calls return the same
        // instance.
        JtrApplication app = (JtrApplication) RuntimeEnvironment.getApplication();
        if (!devices.contains(app)) devices.add(app);
        return app;
    }

    /**
     * Another device: the app over its own files dir and preferences. The same name again is the
     * same device started anew.
     */
    protected JtrApplication newDevice(String name) throws Exception {
        // Every device shares the base context and differs only in files dir and preferences.
        final Context base = RuntimeEnvironment.getApplication().getBaseContext();
        // The files dir is keyed by name, so calling newDevice("phone") twice gives the second
        // instance the first one's files.
        final File filesDir = new File(folder.getRoot(), name);
        filesDir.mkdirs();
        Context context = new ContextWrapper(base) {
            @Override
            public File getFilesDir() {
                return filesDir;
            }

            @Override
            public SharedPreferences getSharedPreferences(String preferences, int mode) {
                // Preferences get the device name as a prefix, e.g. "phone_" plus the requested
                // name, so devices keep separate settings while a repeated name reads the same
                // ones.
                return base.getSharedPreferences(name + "_" + preferences, mode);
            }
        };
        // newApplication only creates the instance and attaches the context, so onCreate must be
        // called by hand.
        JtrApplication app = (JtrApplication) Instrumentation.newApplication(JtrApplication.class, context);
        app.onCreate();
        devices.add(app);
        return app;
    }

    /**
     * Runs the main looper (where the app applies what the network brings) until the condition
     * holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails after 30 s; each pass runs pending main-looper tasks and then sleeps 10 ms so
        // network threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static <T> AtomicReference<T> watch(Observable<T> observable) {
        AtomicReference<T> latest = new AtomicReference<>();
        // Holds the latest emission and stays null until the first one arrives; the subscription
        // lives for the rest of the test.
        observable.subscribe(latest::set);
        return latest;
    }

    /**
     * Logs in and returns the callback's (succeeded, networkError).
     */
    protected static boolean[] login(JtrApplication app, String email, String password) throws InterruptedException {
        AtomicReference<boolean[]> result = new AtomicReference<>();
        // The callback may arrive on the main looper, which is why waitFor keeps idling it until
        // the result is set.
        app.login(email, password, (succeeded, networkError) -> result.set(new boolean[]{succeeded, networkError}));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    protected static JtrApplication loggedIn(JtrApplication app, String email, String password) throws InterruptedException {
        // Index 0 of the result is "succeeded".
        assertTrue(login(app, email, password)[0]);
        return app;
    }
}
