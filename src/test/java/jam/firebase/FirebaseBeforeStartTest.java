/*
 * Checks that Firebase work arriving before LoaderActivity exists is held back and reaches the
 * engine once the activity starts. Until then, lookups and cancels through JamFirebase answer 0 or
 * null and do nothing. Meanwhile a scheduler built directly on the application, the messaging
 * service and a fired alarm still post notifications. Engine calls, read from the "main" log,
 * appear only after setup.
 */
package jam.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;

import com.cytelor.marmalade.LoaderActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseBeforeStartTest
{
    @Test
    public void callsBeforeStartWaitAndReachTheEngineInOrder() throws Exception
    {
        // With no activity yet, scheduling returns handle 0, and lookups of any handle give 0 or
        // null.
        assertEquals(0, JamFirebase.scheduleLocalNotification("t", "b", "", "x", 0));
        assertEquals(0, JamFirebase.getLocalNotificationFireTime(1));
        assertNull(JamFirebase.getLocalNotificationMetadata(1));
        JamFirebase.cancelLocalNotification(1);
        JamFirebase.cancelAllLocalNotifications();

        Application context = RuntimeEnvironment.getApplication();
        // Scheduled by an earlier run of the app; its alarm fires while the app is closed.
        NotificationScheduler earlier = new NotificationScheduler(context);
        earlier.scheduleLocalNotification("t", "b", "", null, System.currentTimeMillis() + 3_600_000);
        earlier.scheduleLocalNotification("t", "b", "", "alarm", System.currentTimeMillis() + 2500);
        new MessagingService().onMessageReceived(new RemoteMessage(Map.of("cge", "push")));
        new MessagingService().onNewToken("tok");
        // After 1.7 s the "alarm" notification is still about 0.8 s from its fire time, yet firing
        // the soonest alarm posts it; the hour-later one stays pending.
        Thread.sleep(1700);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Nothing has reached the engine yet, although one notification is already posted.
        assertEquals(List.of(), FirebaseJobsTest.engine());
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());

        Robolectric.buildActivity(LoaderActivity.class).setup();
        // Setup delivers the push, the token, then the alarm, in the order they arrived.
        assertEquals(List.of("nativeOnNotificationArrived(push)", "nativeOnNewFirebaseTokenCallback(tok)", "nativeOnNotificationArrived(alarm)"), FirebaseJobsTest.engine());
    }
}
