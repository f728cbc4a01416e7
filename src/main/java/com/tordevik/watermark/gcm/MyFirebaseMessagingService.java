/*
 * Receives Firebase Cloud Messaging callbacks for the app. A message with a data payload queues a
 * one-off background job through WorkManager. A message with a notification payload is shown as a
 * system notification that opens HomeActivity. A message carrying both does both, data first. A
 * refreshed registration token is handed to sendRegistrationToServer.
 */
package com.tordevik.watermark.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.tordevik.watermark.R;
import com.tordevik.watermark.activity.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override

    public void onMessageReceived(RemoteMessage remoteMessage) {

        // getFrom gives the sender or topic the message came from; it is logged for every message,
        // whatever its payload.
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());



        // Check if message contains a data payload.

        if (remoteMessage.getData().size() > 0) {

            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // Work runs in MyWorker outside this callback, so a long task does not block message
            // delivery.
            startBackgroundWork();

        }



        // Check if message contains a notification payload.

        if (remoteMessage.getNotification() != null) {

            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // Title and body can each be null when the payload leaves them out; they are passed on
            // unchanged.
            showNotification(remoteMessage.getNotification().getTitle(),

                    remoteMessage.getNotification().getBody());

        }

    }

    @Override

    public void onNewToken(String s) {

        Log.d("MyFirebaseMsgService", "Refreshed token");

        sendRegistrationToServer(s);

    }

    private void sendRegistrationToServer(String token) {

    }

    private void showNotification(String title, String messageBody) {

        Intent intent = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP, if HomeActivity is already in the task, the activities above it are
        // closed rather than a new copy being stacked over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be fired only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification_01)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification needs a channel. The channel id comes from
            // resources, and the channel's visible name is the title of the message that creates
            // it.
            NotificationChannel channel = new NotificationChannel(channelId,
                    title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Fixed id 0, so each new notification replaces the one shown before it.
        notificationManager.notify(0 , notificationBuilder.build());

    }

    private void startBackgroundWork() {

        // The request carries no input data and no constraints.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class)

                .build();

        WorkManager

                .getInstance(getApplicationContext())

                .beginWith(request)

                .enqueue();
    }

}
