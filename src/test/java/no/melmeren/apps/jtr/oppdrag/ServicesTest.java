/*
 * Checks the app's background work under Robolectric: location tracking switched on and off from
 * the main screen's online switch, the permission check at sync time, push tokens and push
 * messages delivered through Firebase's own receiver path into MyFirebaseMessagingService, and
 * reporting of uncaught exceptions to the backend. The framework does not run the services here.
 * The tests read the start and stop intents that Robolectric records, then drive each service
 * object by hand with those intents, which is why handOn and the tracking test call onStartCommand
 * and destroy themselves.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.comm.ErrorReport;
import no.melmeren.apps.jtr.oppdrag.messaging.MyFirebaseMessagingService;
import no.melmeren.apps.jtr.oppdrag.util.LocationTrackingService;

public class ServicesTest extends BackendTest {

    /**
     * Both location permissions are granted and denied together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private MainActivity main;

    /** Logged in with the location permission, the person turns on the main screen's online switch. */
    private Intent goOnline(JtrApplication app) throws Exception {
        // The permissions are granted before login and before the main screen is built.
        shadowOf(app).grantPermissions(LOCATION);
        loggedIn(app, "ola@example.no", "ola123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the app stops the service whenever the user is offline, as after the login
        while (shadowOf(app).getNextStoppedService() != null) ;
        main.getSupportActionBar().getCustomView().findViewById(R.id.online_switch).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        // The start intent is returned so that the caller can build the service from exactly what
        // the switch sent.
        return started;
    }

    /**
     * Only the latitude differs between fixes, so the tests tell fixes apart by it.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(10.75);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void goingOnlineTracksTheLocationUntilGoingOffline() throws Exception {
        JtrApplication app = app();
        // onCreate and then onStartCommand, with flags 0 and start id 1.
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, goOnline(app)).create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(59.91));
        waitFor(() -> app.getLastLocation() != null);
        assertEquals(59.91, app.getLastLocation().getLatitude(), 1e-9);

        main.getSupportActionBar().getCustomView().findViewById(R.id.online_switch).performClick();
        assertEquals(LocationTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service is destroyed by hand after the switch asks for a stop. A fix sent afterwards
        // leaves the last location at 59.91, so the destroyed service no longer passes fixes on.
        service.destroy();
        shadowOf(locationManager).simulateLocation(fix(60.39));
        assertEquals(59.91, app.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void aRevokedLocationPermissionStopsTrackingAtTheNextSync() throws Exception {
        JtrApplication app = app();
        goOnline(app);
        // With the permission denied, the test requests a sync and then waits for a recorded
        // service stop.
        shadowOf(app).denyPermissions(LOCATION);
        app.getModelSyncManager().requestSync();
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
    }

    /** The service that Firebase started (the one the manifest's MESSAGING_EVENT filter names) handles what it was handed. */
    private static void handOn(JtrApplication app, MyFirebaseMessagingService service) throws Exception {
        // Waits until some service start has been recorded, checks that it names
        // MyFirebaseMessagingService, and delivers that same intent to the given instance with
        // start id 1.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 1);
    }

    /** A new token, as FirebaseMessaging hands it on (high priority: Firebase starts the service, not binds to it). */
    private static void newToken(JtrApplication app, MyFirebaseMessagingService service, String token) throws Exception {
        new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("token", token));
        handOn(app, service);
    }

    @Test
    public void aPushTokenReachesTheBackendAfterLoginAndIsReplaced() throws Exception {
        JtrApplication app = app();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The first token arrives before anyone is logged in; it still reaches the user's record
        // once the login is done.
        newToken(app, service, "fcm-token-1");
        loggedIn(app, "ola@example.no", "ola123");
        waitFor(() -> "fcm-token-1".equals(backend.user("ola@example.no").push_token));
        // A token arriving after login replaces the stored one.
        newToken(app, service, "fcm-token-2");
        waitFor(() -> "fcm-token-2".equals(backend.user("ola@example.no").push_token));
    }

    @Test
    public void aPushMessageOpensTheMainScreenWithItsData() throws Exception {
        JtrApplication app = app();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // High-priority data messages, as the system broadcasts them to Firebase's receiver; the
        // second comes before the first notification is tapped
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(0) shows each message's body in turn, so both messages post under id 0,
        // and the second replaces the first.
        for (String n : new String[] {"1", "2"}) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                    .putExtra("title", "Nytt oppdrag")
                    .putExtra("body", "Storgata " + n)
                    .putExtra("assignmentUuid", "a-" + n));
            handOn(app, service);
            waitFor(() -> shadowOf(notificationManager).getNotification(0) != null && ("Storgata " + n)
                    .equals(shadowOf(shadowOf(notificationManager).getNotification(0)).getContentText().toString()));
        }
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("Nytt oppdrag", shadowOf(notification).getContentTitle().toString());
        // Sending the remaining notification's content intent opens MainActivity carrying "a-2",
        // the replacing message's uuid, not "a-1".
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("a-2", opened.getStringExtra("assignmentUuid"));
    }

    @Test
    public void anUncaughtExceptionReachesTheBackend() throws Exception {
        app();
        // The exception escapes the thread uncaught. join returns once the thread has ended, but
        // the report can reach the backend later, hence the wait.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("Krasj i bakgrunnen");
        });
        thread.start();
        thread.join();
        waitFor(() -> !backend.errorReports().isEmpty());
        ErrorReport report = backend.errorReports().get(0);
        assertEquals("Krasj i bakgrunnen", report.throwable.getMessage());
        // The report names the thread that threw.
        assertEquals(thread.getName(), report.thread_name);
    }
}
