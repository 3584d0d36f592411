/*
 * Receives Firebase Cloud Messaging events and turns each incoming message into one system
 * notification. A token refresh is handed to the JtrApplication captured in onCreate. For each
 * message, the title and body come from the message's notification block when it has one, and
 * otherwise from the "title" and "body" data keys. Every data entry is copied onto the intent as
 * an extra, so tapping the notification opens MainActivity with the same payload. All
 * notifications share ID 0, so each one replaces the previous one.
 */
package no.melmeren.apps.jtr.oppdrag.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The same ID is passed to the builder and to the channel created on Android O and later, so
     * the notification lands in the channel created here.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "zapit-messages";
    public static final String NOTIFICATION_CHANNEL_NAME = "Zapit messages";

    /**
     * Assigned in onCreate; onNewToken depends on that having run first.
     */
    private JtrApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast holds only while the application class is JtrApplication; any other class
        // throws ClassCastException here.
        application = (JtrApplication) getApplication();
    }

    @Override
    public void onNewToken(@NonNull String token) {
        application.updatePushToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        // Firebase messages to show notification, with data for custom payload
        Log.d("FCM", "Message data payload: " + remoteMessage.getData());

        // When the notification block is absent and a data key is missing, title or body is null
        // and the notification shows no text for it.
        sendNotification(
                remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : remoteMessage.getData().get("title"),
                remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("body"),
                remoteMessage.getData());

    }

    private void sendNotification(String title, String messageBody, Map<String, String> extra) {

        Intent intent = new Intent(this, MainActivity.class);
        // Every data entry becomes an extra, including "title" and "body", so MainActivity can
        // read any key the sender put in the payload.
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // If MainActivity is already in the task, the activities above it are finished and it is
        // brought to the front instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23. Android 12 and later require an explicit
        // mutability flag. FLAG_UPDATE_CURRENT puts this message's extras into a pending intent
        // still waiting from an earlier message, whose notification this one replaces.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE));

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.appikon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists leaves the user's settings for it
            // unchanged, so doing this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed ID 0 means a new message overwrites the visible notification instead of adding
        // a second one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
