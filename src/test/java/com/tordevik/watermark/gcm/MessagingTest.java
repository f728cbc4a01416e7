/*
 * Feeds hand-built RemoteMessages straight into a freshly created messaging service and checks the
 * effects. A notification payload posts a notification that opens HomeActivity, a data payload
 * leads to one MyWorker run that succeeds in WorkManager, and a new token posts nothing.
 */
package com.tordevik.watermark.gcm;

import static com.tordevik.watermark.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.tordevik.watermark.R;
import com.tordevik.watermark.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void notificationPayloadIsShownAndOpensHome() {
        Bundle payload = new Bundle();
        // With gcm.n.e set to "1", RemoteMessage treats the bundle as a notification message, so
        // getNotification() is non-null and its title and body come from the gcm.n.title and
        // gcm.n.body keys.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "New templates");
        payload.putString("gcm.n.body", "Ten new watermark styles");
        service().onMessageReceived(new RemoteMessage(payload));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read with id 0 and no tag, the id under which the service posts.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("New templates", shadowOf(notification).getContentTitle());
        assertEquals("Ten new watermark styles", shadowOf(notification).getContentText());
        // The wrapped Intent of the content PendingIntent shows that tapping the notification
        // opens HomeActivity.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        Intent opens = tap.getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void dataPayloadRunsTheWorker() throws Exception {
        // This message has data fields only and no notification part.
        service().onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("template", "classic").build());
        WorkManager workManager = WorkManager.getInstance(app);
        waitFor("the worker to succeed", () -> {
            try {
                // WorkManager tags every request with its worker's class name, so this finds the
                // work the service enqueued. get() blocks on the returned future, and its checked
                // exceptions are rethrown as AssertionError because the condition lambda cannot
                // throw them.
                List<WorkInfo> infos = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
                return infos.size() == 1 && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void newTokenIsAccepted() {
        // A new token leaves the notification list empty.
        service().onNewToken("token-1");
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
