/*
 * Runs the notification scheduler when its alarm fires or the device finishes booting, so due
 * notifications are posted and the next alarm is re-armed.
 */
package jam.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final public class PendingNotificationAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "FirebasePNotifARecv";

    public static final String ALARM_ACTION = "jam.firebase.action.ALARM";
    private static final String[] ALLOWED_ACTIONS = new String[] {
            ALARM_ACTION,
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Only the listed actions are acted on, and any other broadcast is logged and ignored.
        for (String allowedAction : ALLOWED_ACTIONS)
        {
            if (allowedAction.equals(action))
            {
                NotificationScheduler scheduler = JamFirebase.notificationScheduler;
                // When the process has started just for this broadcast, init has not run, so a
                // scheduler is built from the receiver's context.
                if (scheduler == null)
                    scheduler = new NotificationScheduler(context);

                Log.d(TAG, "Alarm received");
                scheduler.processScheduledNotifications();
                return;
            }
        }

        Log.w(TAG, "Alarm received, but it had invalid action: " + action);
    }
}
