/*
 * Foreground service that keeps receiving fused location updates and passes each latest fix to the
 * application through setLastLocation. onCreate builds the callback, the request and the client
 * once. onStartCommand starts updates when location permission is present, then moves the service
 * to the foreground with a quiet, ongoing notification. It also asks the system to restart the
 * service if it is killed. onDestroy removes the updates and the notification. isLoggingLocation
 * stops updates from being requested twice and tells onDestroy whether there is anything to
 * remove.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;

public class LocationTrackingService extends Service {
    /**
     * Shared by the notification built in onStartCommand and by the channel created there on
     * Android O and later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "zapit-location";
    public static final String NOTIFICATION_CHANNEL_NAME = "Zapit location";
    public static final int FOREGROUND_SERVICE_ID = 3732;
    private JtrApplication application;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private boolean isLoggingLocation = false;
    private LocationCallback locationCallback = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        application = (JtrApplication) getApplication();

        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    // Any failure while storing the location is logged and reported to the
                    // backend, instead of being thrown back into the location client's callback.
                    try {
                        Log.d("JtrApplication", "- onLocationResult " + result.toString());
                        final Location location = result.getLastLocation();
                        if (location != null) {
                            application.setLastLocation(location);
                        }
                    } catch (Throwable t) {
                        Log.e("JtrApplication", "Error setting lastLocation", t);
                        application.attemptPostExceptionToBackend(t, null);
                    }
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    Log.d("JtrApplication", "- onLocationAvailability " + locationAvailability.toString());
                }
            };
        }

        if (locationRequest == null) {
            locationRequest = LocationRequest.create();
            // Intervals are in milliseconds: 120000 ms preferred, and no faster than 60000 ms.
            locationRequest.setInterval(2 * 60 * 1000);
            locationRequest.setFastestInterval(60 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updates start only once per service instance, and only if fine or coarse permission is
        // granted. If neither is granted, the service still goes to the foreground but gets no
        // locations until a later start command finds the permission.
        if (!isLoggingLocation &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Log.d("JtrApplication", "Starting location logging");
            // Callbacks are delivered on the main thread.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            isLoggingLocation = true;
        }

        final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Appen kjører i bakgrunnen")
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setSmallIcon(R.drawable.appikon)
                .setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.mipmap.ic_launcher))
                .setContentText("")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // Runs on every start command. The channel is set to minimum importance with badge,
        // vibration, lights and sound turned off, so the notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Called after the channel is created, because on Android O and later the notification's
        // channel must already exist.
        startForeground(FOREGROUND_SERVICE_ID, notification);

        // START_STICKY asks the system to recreate the service after it is killed. On such a
        // restart the intent may be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (isLoggingLocation) {
            Log.d("JtrApplication", "Stopping location logging");
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            isLoggingLocation = false;
        }

        // stopForeground(int) is available from API 24 (N). On older versions the notification is
        // not removed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }
}
