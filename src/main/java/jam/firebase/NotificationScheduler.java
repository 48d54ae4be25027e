/*
 * Stores local notifications in a SQLite table and shows them when due, using a single
 * AlarmManager alarm set for the soonest pending entry. Scheduling inserts a row and then calls
 * processScheduledNotifications. That method cancels the alarm, posts and deletes every row due
 * within a one-second margin, and re-arms the alarm for whatever remains. Alarm and boot
 * broadcasts reach the same method through PendingNotificationAlarmReceiver. Row ids serve as
 * handles for lookup and cancelling and as the posted notification's id, and posted notifications
 * open the app's launch activity with the stored metadata in an extra.
 */
package jam.firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cytelor.marmalade.R;

import java.util.ArrayList;
import java.util.List;

public final class NotificationScheduler
{
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "jam.firebase.DefaultNotificationChannel";
    /**
     * The same key marks metadata on launch intents and in remote message data, and is read by
     * JamFirebase.onResume and MessagingService.
     */
    public static final String NOTIFICATION_INTENT_METADATA_EXTRA = "cge"; // meta data passing parameter

    private static final String LOG = "FirebaseNotifSched";

    private final Context context;
    private final PendingNotificationDBHelper dbHelper;

    private final AlarmManager alarmManager;
    private final PendingIntent alarmWakeupIntent;

    private final NotificationManager notificationManager;
    private final Intent launchIntent;

    /**
     * Single-entry cache of the last getPendingNotification result, matched by id and cleared by
     * the cancel methods and wherever posted rows are deleted.
     */
    private PendingNotification getPendingNotificationCache = null;

    /**
     * PendingNotificationAlarmReceiver also builds one from a broadcast context when JamFirebase
     * has none.
     */
    public NotificationScheduler(Context context)
    {
        this.context = context;
        dbHelper = new PendingNotificationDBHelper(context);

        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent wakeupIntent = new Intent(context, PendingNotificationAlarmReceiver.class);
        wakeupIntent.setAction(PendingNotificationAlarmReceiver.ALARM_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // cancelling or setting it always targets one shared alarm.
        alarmWakeupIntent = PendingIntent.getBroadcast(context, 0, wakeupIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PackageManager manager = context.getPackageManager();
        launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());

        // Use the application label as the name of the default notification channel.
        String notificationChannelName = context.getApplicationInfo().loadLabel(manager).toString();
        // Notifications built in processScheduledNotifications post to this channel id, so the
        // channel is registered before any are shown.
        NotificationChannel defaultNotificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(defaultNotificationChannel);
    }

    /**
     * Notification ids are ints, so a handle that fits in 32 bits gets a null tag and a larger one
     * is told apart by a hex tag. For example, handle 5 gives tag null and id 5, while handle
     * 0x100000005 gives tag "100000005" and id 5.
     */
    private static String notificationTag(long handle)
    {
        return (int)handle != handle ? Long.toHexString(handle) : null;
    }

    /**
     * Will process all scheduled notifications.
     * First we will clear any alarm callbacks that we might have.
     * Then we will trigger any expired notifications and then reschedule remaining ones.
     */
    @SuppressWarnings("deprecation")
    public void processScheduledNotifications()
    {
        // Cancel any pending future alarms
        alarmManager.cancel(alarmWakeupIntent);

        // Notifications due within this margin are treated as expired, in case the alarm fires slightly early
        final long acceptableProcessedExpirationAge = 1000;

        // For example, at now = 10,000 ms, rows due up to 11,000 ms are posted in this run, after
        // the shared alarm has been cleared so the end of the method can re-arm it.
        long pendingWindow = System.currentTimeMillis() + acceptableProcessedExpirationAge;
        // Rows come back sorted by fire time, so due notifications are posted oldest first.
        List<PendingNotification> pendingExpiredNotifications = dbHelper.getAllExpiredNotifications(pendingWindow);

        // Process all notifications that have expired into real user level notifications
        // and call notification JNI callback.
        for (PendingNotification pendingNotification : pendingExpiredNotifications)
        {
            // Each notification gets its own copy, which keeps its metadata extra separate from
            // the shared launch intent.
            Intent intentForNotification = new Intent(launchIntent);
            final String metadata = pendingNotification.metadata;
            if (metadata != null)
            {
                intentForNotification.putExtra(NOTIFICATION_INTENT_METADATA_EXTRA, metadata);
                // Trigger JNI callback of arrived push notification when local notification is shown to ensure that
                // both remote and local arrived push notifications are treated equally.
                JamFirebase.withJni(() -> JamFirebase.nativeOnNotificationArrived(metadata));
            }
            else
            {
                // Without metadata the extra is still set, to an empty string, and no arrival
                // callback is made.
                intentForNotification.putExtra(NOTIFICATION_INTENT_METADATA_EXTRA, "");
            }

            // Launches the app when the user clicks on the shown notification.
            PendingIntent launchApplicationIntent = PendingIntent.getActivity(context, (int)(pendingNotification.fireTime * 31 + pendingNotification.id), intentForNotification, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The content intent and the optional action both use the PendingIntent above. Its
            // request code, (int)(fireTime * 31 + id), varies per notification so
            // FLAG_UPDATE_CURRENT does not overwrite another notification's extras; for example,
            // fireTime 1000 and id 2 give 31002.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationScheduler.DEFAULT_NOTIFICATION_CHANNEL_ID)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(pendingNotification.fireTime)
                    .setContentTitle(pendingNotification.contentTitle)
                    .setContentText(pendingNotification.contentBody)
                    .setContentIntent(launchApplicationIntent)
                    .setSmallIcon(R.drawable.icon_notification_small)
                    .setAutoCancel(true);

            // A single optional action that opens the app the same way as the notification itself.
            if (pendingNotification.action != null && !pendingNotification.action.isEmpty())
            {
                builder.addAction(0, pendingNotification.action, launchApplicationIntent);
            }

            // Tag is used if > 32-bit requested
            Notification notification = builder.build();
            // Each row is deleted right after its notification is posted, so a later run does not
            // post it again.
            notificationManager.notify(notificationTag(pendingNotification.id), (int)pendingNotification.id, notification);
            dbHelper.deletePendingNotification(pendingNotification.id);
            getPendingNotificationCache = null;
        }

        // Reschedule for soonest still pending event in list (possibly null)
        Long soonestFutureEvent = dbHelper.getFireTimeOfSoonestPendingNotification();
        // With no rows left the alarm stays cancelled, and setAndAllowWhileIdle lets it fire even
        // while the device is idle.
        if (soonestFutureEvent != null)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, soonestFutureEvent, alarmWakeupIntent);
    }

    /**
     * Will schedule new notification to be entered into shown pending notification database and
     * will then fetch first notification and schedule alarm callback to about it. When alarm
     * will fire notification user facing callback will be called and required local/cached
     * variables will be cleaned up.
     *
     * @param contentTitle The thing that will be shown to the user.
     * @param fireTime Unix time in milliseconds
     * @return Unique handle for the created alarm
     */
    public long scheduleLocalNotification(String contentTitle, String contentBody, String action, String payload, long fireTime)
    {
        // The handle is the row id assigned by the table's INTEGER PRIMARY KEY, or 0 when
        // inserting throws. Processing right after the insert posts the new entry at once if its
        // fire time is already within a second of now.
        long handle = dbHelper.insert(contentTitle, contentBody, action, payload, fireTime);

        // Next soonest will now be schedule for processing if needed
        processScheduledNotifications();

        return handle;
    }

    public PendingNotification getPendingNotification(long handle)
    {
        // Repeated lookups of the same handle, as JamFirebase makes for fire time and then
        // metadata, are served from the cache instead of the database.
        if (getPendingNotificationCache != null && getPendingNotificationCache.id == handle)
            return getPendingNotificationCache;

        // A miss, including a handle with no row, stores null here, so the next call queries the
        // database again.
        getPendingNotificationCache = dbHelper.getNotification(handle);
        return getPendingNotificationCache;
    }

    public void cancelNotification(long handle)
    {
        getPendingNotificationCache = null;
        dbHelper.deletePendingNotification(handle);
        // Removes both the pending row and an already-posted notification, using the same tag and
        // id rule as posting.
        notificationManager.cancel(notificationTag(handle), (int)handle);
    }

    public void cancelAllNotifications()
    {
        getPendingNotificationCache = null;
        dbHelper.deleteAllPendingNotifications();
        // cancelAll removes every notification this app has posted, not only the ones created
        // here.
        notificationManager.cancelAll();
    }

    /**
     * Immutable snapshot of one table row, naturally ordered by fire time.
     */
    public static final class PendingNotification implements Comparable<PendingNotification>
    {
        public final long id;
        public final String contentTitle;
        public final String contentBody;
        public final String action;
        public final String metadata;

        /**
         * Unix time in milliseconds, as passed to scheduleLocalNotification.
         */
        public final long fireTime;

        public PendingNotification(long id, String contentTitle, String contentBody, String action, String metadata, long fireTime)
        {
            this.id = id;
            this.contentTitle = contentTitle;
            this.contentBody = contentBody;
            this.action = action;
            this.metadata = metadata;
            this.fireTime = fireTime;
        }

        @Override
        public int compareTo(PendingNotification rhs)
        {
            // Long.compare avoids the overflow that subtracting two millisecond times could cause.
            return Long.compare(fireTime, rhs.fireTime);
        }
    }

    /**
     * Owns the PendingNotification table, and every method catches its own failures and returns an
     * empty list, null or 0 instead of throwing.
     */
    private static final class PendingNotificationDBHelper extends SQLiteOpenHelper
    {
        private static final String TABLE = "PendingNotification";
        private static final String C_ID = "nId";
        private static final String C_TITLE = "nTitle";
        private static final String C_BODY = "nBody";
        private static final String C_ACTION = "nAction";
        private static final String C_METADATA = "nMetadata";
        private static final String C_FIRE_TIME = "nFireTime";

        public PendingNotificationDBHelper(Context context)
        {
            // This is database version 1, and a different version on disk triggers onUpgrade or
            // onDowngrade.
            super(context, "FirebasePendingNotification", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                                        C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                                        ", " + C_TITLE + " TEXT" +
                                        ", " + C_BODY + " TEXT" +
                                        ", " + C_ACTION + " TEXT" +
                                        ", " + C_METADATA + " TEXT" +
                                        ", " + C_FIRE_TIME + " INTEGER" +
                                        ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.e(LOG, "Upgrading DB from " + oldVersion + " to " + newVersion + " by dropping an recreating the DB");
            // Any version change discards all pending notifications rather than migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE + ";");
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            onUpgrade(db, oldVersion, newVersion);
        }

        public long insert(String contentTitle, String contentBody, String action, String payload, long fireTime)
        {
            try
            {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(C_TITLE, contentTitle);
                cv.put(C_BODY, contentBody);
                cv.put(C_ACTION, action);
                cv.put(C_METADATA, payload);
                cv.put(C_FIRE_TIME, fireTime);

                // SQLiteDatabase.insert returns -1 when the row cannot be inserted without an
                // exception being thrown.
                return db.insert(TABLE, null, cv);
            }
            catch (Throwable t)
            {
                Log.e(LOG, "Failed to insert pending notification", t);
            }

            return 0;
        }

        @SuppressWarnings("ResultOfMethodCallIgnored") // Don't remove! Auto close!!
        public List<PendingNotification> getAllExpiredNotifications(long expirationTimeThreshold)
        {
            List<PendingNotification> matchingNotifications = new ArrayList<>();
            try
            {
                SQLiteDatabase db = getReadableDatabase();
                // Rows whose fire time is at or before the threshold are returned, in ascending
                // order of fire time.
                try (Cursor cursor = db.query(TABLE,
                        new String[]{C_ID, C_TITLE, C_BODY, C_ACTION, C_METADATA, C_FIRE_TIME},
                        C_FIRE_TIME + " <= ?",
                        new String[]{ Long.toString(expirationTimeThreshold) },
                        null, null, C_FIRE_TIME))
                {
                    // Each row's columns are read by position, in the order of the projection
                    // above.
                    while (cursor.moveToNext())
                    {
                        final long id = cursor.getLong(0);
                        final String contentTitle = cursor.getString(1);
                        final String contentBody = cursor.getString(2);
                        final String action = cursor.getString(3);
                        final String metadata = cursor.getString(4);
                        final long fireTime = cursor.getLong(5);
                        matchingNotifications.add(new PendingNotification(id, contentTitle, contentBody, action, metadata, fireTime));
                    }
                }
            }
            catch (Throwable t)
            {
                Log.e(LOG, "Failed to get all expired notifications", t);
            }

            return matchingNotifications;
        }

        @SuppressWarnings("ResultOfMethodCallIgnored") // Don't remove! Auto close!!
        public PendingNotification getNotification(long id)
        {
            try
            {
                SQLiteDatabase db = getReadableDatabase();
                // IS ? matches the id exactly, and the limit of 1 together with the early return
                // inside the loop yields at most one row.
                try (Cursor cursor = db.query(TABLE, new String[]{C_TITLE, C_BODY, C_ACTION, C_METADATA, C_FIRE_TIME},
                        C_ID + " IS ?", new String[]{Long.toString(id)},
                        null, null, null, "1")) {
                    while (cursor.moveToNext()) {
                        final String contentTitle = cursor.getString(0);
                        final String contentBody = cursor.getString(1);
                        final String action = cursor.getString(2);
                        final String payload = cursor.getString(3);
                        final long fireTime = cursor.getLong(4);
                        return new PendingNotification(id, contentTitle, contentBody, action, payload, fireTime);
                    }
                }
            }
            catch (Throwable t)
            {
                Log.e(LOG, "Failed to getNotification", t);
            }

            return null;
        }

        @SuppressWarnings("ResultOfMethodCallIgnored") // Don't remove! Auto close!!
        public Long getFireTimeOfSoonestPendingNotification()
        {
            try
            {
                SQLiteDatabase db = getReadableDatabase();
                // Ordering by fire time with a limit of 1 yields the earliest pending time, or
                // null when the table is empty.
                try (Cursor cursor = db.query(TABLE, new String[]{C_FIRE_TIME},
                        null, null,
                        null, null, C_FIRE_TIME, "1"))
                {
                    while (cursor.moveToNext())
                    {
                        return cursor.getLong(0);
                    }
                }
            }
            catch (Throwable t)
            {
                Log.e(LOG, "Failed getFireTimeOfSoonestPendingNotification", t);
            }

            return null;
        }

        public void deletePendingNotification(long id)
        {
            try
            {
                SQLiteDatabase db = getWritableDatabase();
                // Deleting an id that has no row removes nothing, so cancelling an unknown or
                // already shown handle has no effect on the table.
                db.delete(TABLE, C_ID + " IS ?", new String[]{Long.toString(id)});
            }
            catch (Throwable t)
            {
                Log.e(LOG, "Failed to delete pending notification", t);
            }
        }

        public void deleteAllPendingNotifications()
        {
            try
            {
                SQLiteDatabase db = getWritableDatabase();
                // A null where clause deletes every row.
                db.delete(TABLE, null, null);
            }
            catch (Throwable t)
            {
                Log.e(LOG, "Failed to delete all pending notifications", t);
            }
        }
    }
}
