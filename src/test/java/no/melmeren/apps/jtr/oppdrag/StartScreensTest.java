/*
 * Drives the app's first screens under Robolectric against the backend held by the BackendTest
 * base: the permission rounds of SplashActivity, the login and trial link of LoginActivity, and
 * the tenant choice of TenantSelectActivity. The answer helper plays the person at the system's
 * permission dialog, and nextScreen reads which of the app's activities was started. A test checks
 * that class name and, where the flow goes on, builds the next activity itself. The login test
 * stops and restarts the shared backend to get a network failure.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.activity.LoginActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.activity.SplashActivity;
import no.melmeren.apps.jtr.oppdrag.activity.TenantSelectActivity;

/**
 * The launcher, the login and the tenant choice, driven through the screens.
 */
public class StartScreensTest extends BackendTest {

    /** The person answers the system's permission dialog. */
    private static void answer(Activity activity, boolean grant) {
        // Reads the request the activity made last. A request must be pending, since with none
        // this is null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so a grant
        // needs no fill and only a refusal overwrites every entry with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting in the shadow application makes the app's later permission checks report
            // these permissions as held, not only this one callback.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The framework keeps this private flag set while a request is open; clearing it lets the
        // activity issue its next request, such as the second round or an ask after a refusal.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The app's next screen started from this one (the system's permission dialogs left out), or null. */
    static String nextScreen(Activity activity) {
        // Drains the started intents in order and consumes each one it reads, so a second call
        // sees only later starts. Intents for other packages, such as the permission dialog, are
        // skipped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void startWithThePermissionsGranted() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup() has run the activity to resumed, and by then SplashActivity has made its first
        // request.
        answer(splash, true);
        // the background location is asked in a round of its own
        answer(splash, true);
        // Runs the main looper's work posted within 100 ms, which is where the move on to the next
        // screen happens.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());

        // started again, logged in, with everything granted: the main screen after a short wait
        loggedIn(app(), "ola@example.no", "ola123");
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the user logged in and the permissions granted, no request is made at all.
        assertNull(shadowOf(again).getLastRequestedPermission());
        waitFor(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void startWithThePermissionsRefusedExplainsAndAsksAgain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // after a refusal the system lets the app explain why it asks
        for (String permission : first.requestedPermissions) {
            // Set before the refusal, so the activity sees a rationale on offer when the denied
            // result comes in.
            shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(splash, false);
        // Three seconds of idle show that the refusal leads nowhere on its own.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(nextScreen(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.need_access_message).getVisibility());
        // The same request object means no new request was made during the wait.
        assertEquals(first, shadowOf(splash).getLastRequestedPermission());

        splash.findViewById(R.id.need_access_button).performClick();
        // Tapping the button made a new request. The check compares by identity, since the first
        // object is kept.
        assertTrue(first != shadowOf(splash).getLastRequestedPermission());
        answer(splash, true);
        answer(splash, true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void aRefusalForGoodExplainsInsteadOfAskingOnAndOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // "don't ask again": the system answers the next request at once, and gives no rationale
        answer(splash, false);
        // With no rationale set, the refusal brings no new request, and the button to ask again is
        // shown.
        assertEquals(first, shadowOf(splash).getLastRequestedPermission());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.need_access_button).getVisibility());
    }

    private static String logIn(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.email_input)).setText(email);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        // Cleared so that a toast from an earlier attempt is not taken for this attempt's answer.
        ShadowToast.reset();
        login.findViewById(R.id.login_button).performClick();
        // Ends on a toast (a failure) or on the activity finishing (a success). In the second case
        // the returned text is null.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || login.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logInWithAnEmptyFieldAWrongPasswordAndTheRightOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password gets the same message as a wrong one.
        assertEquals("Ugyldig brukernavn/passord", logIn(login, "ola@example.no", ""));
        assertEquals("Ugyldig brukernavn/passord", logIn(login, "ola@example.no", "feil"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        // With the shared backend stopped, the right password yields the network error message.
        // The backend is started again at once so the later steps and tests have it.
        backend.stop();
        assertEquals("Nettverksfeil", logIn(login, "ola@example.no", "ola123"));
        backend.start();
        assertNull(logIn(login, "ola@example.no", "ola123"));
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        // The login state records tenant 1 for this user.
        assertEquals(1, app().getLoginStateObservable().blockingFirst().tenantId);
    }

    @Test
    public void theTrialLinkOpensTheBackendsPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.try_zapit_button).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the backend base from R.string.app_backend with request_trial appended.
        assertEquals(login.getString(R.string.app_backend) + "request_trial", view.getDataString());
        // Opening it over HTTP checks that the running backend answers at that address with 200.
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void aUserOfTwoTenantsChoosesOneOnTheScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "kari@example.no", "kari123");
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs MainActivity's posted work, in which, for this user, it moves on to the tenant
        // choice and finishes.
        ShadowLooper.idleMainLooper();
        assertEquals(TenantSelectActivity.class.getName(), nextScreen(main));
        assertTrue(main.isFinishing());

        TenantSelectActivity select = Robolectric.buildActivity(TenantSelectActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RadioGroup tenants = select.findViewById(R.id.tenants_container);
        // There is one radio button per tenant of the user; the second one is checked below.
        assertEquals(2, tenants.getChildCount());
        assertEquals("Fjordtank AS", ((RadioButton) tenants.getChildAt(1)).getText().toString());
        // The select button stays disabled until a tenant is checked.
        assertTrue(!select.findViewById(R.id.select_button).isEnabled());
        ((RadioButton) tenants.getChildAt(1)).setChecked(true);
        select.findViewById(R.id.select_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), nextScreen(select));
        // The chosen tenant, the second in the list, has id 2.
        assertEquals(2, app().getTenantId());
    }
}
