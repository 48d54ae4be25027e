/*
 * Exercises local and push notifications through JamFirebase, NotificationScheduler,
 * PendingNotificationAlarmReceiver and MessagingService while LoaderActivity runs. Each test reads
 * back posted notifications from the shadow NotificationManager, armed alarms from the shadow
 * AlarmManager, and engine calls from log lines tagged "main". Handles returned by
 * scheduleLocalNotification double as notification ids.
 */
package jam.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FirebaseJobsTest
{
    private LoaderActivity app;
    private ShadowNotificationManager posted;

    @Before
    public void startApp()
    {
        // Each test is a new process: init builds the scheduler on this test's activity.
        JamFirebase.initialized = false;
        JamFirebase.notificationScheduler = null;
        app = Robolectric.buildActivity(LoaderActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        posted = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Idles the main looper first so that engine calls posted there have run. The log keeps every
     * entry of the test, so each later call returns a longer list.
     */
    static List<String> engine()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("main").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private List<Long> alarms()
    {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().map(a -> a.triggerAtTime).collect(Collectors.toList());
    }

    @Test
    public void dueNotificationIsPostedAndOpensTheApp()
    {
        // A fire time of now posts the notification at once.
        long handle = JamFirebase.scheduleLocalNotification("Title", "Body", "Play", "m1", System.currentTimeMillis());

        Notification n = posted.getNotification((int) handle);
        assertEquals(NotificationScheduler.DEFAULT_NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon_notification_small, n.getSmallIcon().getResId());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(1, n.actions.length);
        assertEquals("Play", n.actions[0].title.toString());
        // Tapping the notification opens LoaderActivity, with the metadata carried in the "cge"
        // extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m1", open.getStringExtra("cge"));
        // Once a notification is posted, its handle's fire time reads 0.
        assertEquals(0, JamFirebase.getLocalNotificationFireTime(handle));
        // Empty button text gives no actions, and null metadata is sent as an empty "cge" extra;
        // this notification adds no engine call.
        long plain = JamFirebase.scheduleLocalNotification("T", "B", "", null, 0);
        Notification p = posted.getNotification((int) plain);
        assertNull(p.actions);
        assertEquals("", shadowOf(p.contentIntent).getSavedIntent().getStringExtra("cge"));
        assertEquals(2, posted.size());
        assertEquals(List.of("nativeOnNotificationArrived(m1)"), engine());

        // Opening the tap intent reports the launch with its metadata, and the lifecycle round
        // that follows does not report it again.
        ActivityController<LoaderActivity> opened = Robolectric.buildActivity(LoaderActivity.class, open).setup();
        assertEquals("nativeOnLaunchThroughNotification(m1)", engine().get(1));
        opened.pause().stop().restart().resume();
        assertEquals(1, engine().stream().filter(l -> l.startsWith("nativeOnLaunchThroughNotification")).count());
    }

    @Test
    public void laterNotificationsArmTheSoonestAlarmAndCancel()
    {
        long now = System.currentTimeMillis();
        long late = JamFirebase.scheduleLocalNotification("a", "b", "", null, now + 7_200_000);
        long soon = JamFirebase.scheduleLocalNotification("c", "d", "", "m", now + 3_600_000);

        // Two pending notifications arm a single alarm, at the sooner fire time of now plus one
        // hour.
        assertEquals(List.of(now + 3_600_000), alarms());
        assertEquals(now + 7_200_000, JamFirebase.getLocalNotificationFireTime(late));
        // Null metadata is stored as an empty string, while an unknown handle reads 0 and null.
        assertEquals("", JamFirebase.getLocalNotificationMetadata(late));
        assertEquals("m", JamFirebase.getLocalNotificationMetadata(soon));
        assertEquals(0, JamFirebase.getLocalNotificationFireTime(999));
        assertNull(JamFirebase.getLocalNotificationMetadata(999));
        // Cancelling one handle leaves the other untouched; cancelling all clears the rest.
        JamFirebase.cancelLocalNotification(soon);
        assertNull(JamFirebase.getLocalNotificationMetadata(soon));
        assertEquals("", JamFirebase.getLocalNotificationMetadata(late));
        JamFirebase.cancelAllLocalNotifications();
        assertNull(JamFirebase.getLocalNotificationMetadata(late));
    }

    @Test
    public void alarmPostsTheDueNotificationAndEndsItsLookups() throws Exception
    {
        long fireTime = System.currentTimeMillis() + 2500;
        long handle = JamFirebase.scheduleLocalNotification("Clue received", "b", "", "game=41;turn=4", fireTime);
        assertEquals(fireTime, JamFirebase.getLocalNotificationFireTime(handle));
        assertEquals("game=41;turn=4", JamFirebase.getLocalNotificationMetadata(handle));
        // Sleeping 1.6 s leaves about 0.9 s before the fire time, yet sending the armed alarm's
        // PendingIntent still posts the notification and reports its metadata.
        Thread.sleep(1600);

        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        assertEquals(List.of("nativeOnNotificationArrived(game=41;turn=4)"), engine());
        assertEquals(1, posted.size());
        // After posting, both lookups for the handle end.
        assertEquals(0, JamFirebase.getLocalNotificationFireTime(handle));
        assertNull(JamFirebase.getLocalNotificationMetadata(handle));
    }

    @Test
    public void bootBroadcastPostsWhatIsDueAndRearms() throws Exception
    {
        long later = System.currentTimeMillis() + 3_600_000;
        JamFirebase.scheduleLocalNotification("a", "b", "", null, later);
        long due = JamFirebase.scheduleLocalNotification("c", "d", "", "boot", System.currentTimeMillis() + 2500);
        Thread.sleep(1700);

        // A time-change broadcast sent straight to the receiver posts nothing here, while the boot
        // broadcast posts the due notification.
        new PendingNotificationAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(0, posted.size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(List.of("nativeOnNotificationArrived(boot)"), engine());
        assertEquals(1, posted.size());
        assertEquals(0, JamFirebase.getLocalNotificationFireTime(due));
        // After boot, only the hour-later notification keeps an alarm.
        assertEquals(List.of(later), alarms());
    }

    @Test
    public void pushMessagesAndNewTokensReachTheEngine()
    {
        MessagingService service = new MessagingService();
        service.onMessageReceived(new RemoteMessage(Map.of("cge", "push")));
        // A message without "cge" reaches the engine with an empty argument.
        service.onMessageReceived(new RemoteMessage(Map.of()));
        service.onNewToken("t1");
        // A repeated token is reported once, and a null token is not reported at all.
        service.onNewToken("t1");
        service.onNewToken(null);

        assertEquals(List.of("nativeOnNotificationArrived(push)", "nativeOnNotificationArrived()", "nativeOnNewFirebaseTokenCallback(t1)"), engine());
    }
}
