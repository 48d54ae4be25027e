/*
 * Connects native code to Firebase analytics, messaging, Crashlytics and local notifications
 * through static entry points. init creates the shared NotificationScheduler and analytics
 * instance and requests a messaging token. Calls into native code go through withJni, which queues
 * them until both init and jniInit have run, and whichever of the two runs last drains the queue
 * through flushWithJni. Tokens arrive from init's request or from MessagingService and pass
 * through onNewFirebaseToken, which forwards only changes. The notification accessors read
 * notificationScheduler and return 0, null or nothing before init has set it.
 */
package jam.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cytelor.marmalade.LoaderAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class JamFirebase
{
    private static final String TAG = "JamFirebase";
    private static final boolean VERBOSE = true;

    /**
     * Set once init has created the scheduler and analytics instance, and together with
     * jniInitialized it gates withJni.
     */
    public static boolean initialized = false;
    public static NotificationScheduler notificationScheduler;
    /**
     * Holds the last token seen, which onNewFirebaseToken uses to suppress repeat callbacks for an
     * unchanged token.
     */
    public static final AtomicReference<String> lastFirebaseToken = new AtomicReference<>(null);

    private static FirebaseAnalytics analyticsCache = null;

    private static boolean jniInitialized = false;
    /**
     * Holds native calls made before both flags were set, in arrival order, until flushWithJni
     * runs them.
     */
    private static final ArrayList<Runnable> pendingJniActions = new ArrayList<>();

    /**
     * Marks the native side ready, so if init already ran the queued actions run now, and
     * otherwise init will run them.
     */
    private static void jniInit()
    {
        jniInitialized = true;
        flushWithJni();
    }

    public static void init(Activity context)
    {
        // Repeat calls are ignored, so this method creates the scheduler only once.
        if (initialized)
            return;

        try
        {
            notificationScheduler = new NotificationScheduler(context);

            analyticsCache = FirebaseAnalytics.getInstance(context);

            // This is set before the Play services check, so analytics and local notifications
            // still work when messaging cannot be set up.
            initialized = true;

            // Messaging can't be initialized without Google Play services.
            final GoogleApiAvailabilityLight api = GoogleApiAvailabilityLight.getInstance();
            final int availability = api.isGooglePlayServicesAvailable(context);
            // Only these three results stop the setup, so other results, such as an update being
            // required, still go on to request a token.
            if (availability == ConnectionResult.SERVICE_MISSING
                    || availability == ConnectionResult.SERVICE_INVALID
                    || availability == ConnectionResult.SERVICE_DISABLED)
            {
                Log.w(TAG, "GoogleApi is not available (" + availability + "), can't initialize messaging");
                flushWithJni();
                return;
            }

            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Cancelled and failed requests are only logged, and a successful result goes through
            // the same dedupe path as MessagingService.onNewToken.
            messaging.getToken().addOnCompleteListener(context, task -> {
                if (task.isCanceled())
                {
                    Log.i(TAG, "Could not obtain Firebase token, request was cancelled");
                    return;
                }

                if (!task.isSuccessful())
                {
                    Log.w(TAG, "Could not obtain Firebase token, request failed", task.getException());
                    return;
                }

                try
                {
                    JamFirebase.onNewFirebaseToken(task.getResult());
                }
                catch(Throwable t)
                {
                    Log.e(TAG, "Failed to process Firebase token", t);
                }
            });
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Initialization failed", t);
        }

        // Runs actions queued before init, provided jniInit has already run.
        flushWithJni();
    }

    /**
     * Forwards the metadata extra that processScheduledNotifications puts on the launch intent, so
     * native code learns the app was opened from a notification. Intents without that extra are
     * only logged.
     */
    public static void onResume(Activity context, Intent launchIntent)
    {
        if (launchIntent == null)
            return;

        Log.i(TAG, "Got a new launch intent: " + launchIntent.getExtras());

        final String payload = launchIntent.getStringExtra(NotificationScheduler.NOTIFICATION_INTENT_METADATA_EXTRA);

        if (payload != null)
        {
            Log.d(TAG, "Detected launch intent extra: " + payload);
            withJni(() -> nativeOnLaunchThroughNotification(payload));
        }
        else
        {
            Log.d(TAG, "Launch intent had no extra: " + launchIntent);
        }
    }

    /**
     * Returns the database row handle from the scheduler, or 0 when init has not run yet.
     */
    public static long scheduleLocalNotification(String contentTitle, String contentBody, String action, String metadata, long fireTime)
    {
        NotificationScheduler scheduler = notificationScheduler;
        if (scheduler == null)
        {
            Log.e(TAG, "Can't schedule yet, not initialized");
            return 0;
        }

        return scheduler.scheduleLocalNotification(contentTitle, contentBody, action, metadata, fireTime);
    }

    public static long getLocalNotificationFireTime(long handle)
    {
        NotificationScheduler scheduler = notificationScheduler;
        if (scheduler == null)
        {
            Log.e(TAG, "Can't getLocalNotificationFireTime yet, not initialized");
            return 0;
        }

        NotificationScheduler.PendingNotification notification = scheduler.getPendingNotification(handle);
        // A result of 0 means either that init has not run or that no pending notification has
        // that handle, for instance one already shown, since shown notifications are deleted.
        return notification != null ? notification.fireTime : 0L;
    }

    public static String getLocalNotificationMetadata(long handle)
    {
        NotificationScheduler scheduler = notificationScheduler;
        if (scheduler == null)
        {
            Log.e(TAG, "Can't getLocalNotificationFireTime yet, not initialized");
            return null;
        }

        NotificationScheduler.PendingNotification notification = scheduler.getPendingNotification(handle);
        if (notification == null)
            return null;

        String metadata = notification.metadata;
        // A stored null metadata becomes an empty string, so null from this method only means
        // there is no such pending notification or no scheduler.
        return metadata != null ? metadata : "";
    }

    public static void cancelLocalNotification(long handle)
    {
        NotificationScheduler scheduler = notificationScheduler;
        if (scheduler == null)
        {
            Log.e(TAG, "Can't cancelLocalNotification yet, not initialized");
            return;
        }

        scheduler.cancelNotification(handle);
    }

    public static void cancelAllLocalNotifications()
    {
        NotificationScheduler scheduler = notificationScheduler;
        if (scheduler == null)
        {
            Log.e(TAG, "Can't cancelAllLocalNotifications yet, not initialized");
            return;
        }

        scheduler.cancelAllNotifications();
    }

    /**
     * Returns the instance created by init, or, if init has not run, lazily creates one from the
     * loader's current activity. Returns null when there is no activity or when creation throws.
     */
    private static FirebaseAnalytics getAnalytics()
    {
        try
        {
            // Cache the Firebase analytics instance so it is created only once
            FirebaseAnalytics analytics = analyticsCache;
            if (analytics == null)
            {
                final Activity context = LoaderAPI.getActivity();
                if (context == null)
                {
                    Log.e(TAG, "LoaderAPI Activity is null, can't send analytics");
                    return null;
                }

                analytics = FirebaseAnalytics.getInstance(context);
                analyticsCache = analytics;
            }

            return analytics;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Failed to get FirebaseAnalytics", t);
            return null;
        }
    }

    public static void logAnalyticEvent(final String eventName, String[] keyValuePairs)
    {
        final FirebaseAnalytics analytics = getAnalytics();
        if (analytics == null)
            return;

        try
        {
            String eventNameOrFallback = eventName;
            if (eventNameOrFallback == null || eventNameOrFallback.isEmpty())
            {
                eventNameOrFallback = "null_name";
                Log.e(TAG, "null or empty analytics name passed in");
            }

            Bundle params = null;
            // An empty array sends the event with no parameters, while a null array throws here
            // and is caught below, so no event is sent.
            if (keyValuePairs.length > 0)
            {
                if ((keyValuePairs.length & 1) != 0)
                    Log.e(TAG, "even key value pair count passed in: " + keyValuePairs.length);

                params = new Bundle();
                // Masking off the low bit drops an unpaired trailing entry: with 5 strings the
                // loop stops at 4, storing the pairs 0-1 and 2-3 and ignoring index 4.
                for (int i = 0; i < (keyValuePairs.length & ~1); i += 2)
                    params.putString(keyValuePairs[i], keyValuePairs[i + 1]);
            }

            analytics.logEvent(eventNameOrFallback, params);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Failed to logAnalyticEvent", t);
        }
    }

    static void onNewFirebaseToken(String token)
    {
        // Handle cases where interface is called multiple times with same token
        final String previousToken = lastFirebaseToken.getAndSet(token);
        // For example, receiving "abc" twice fires the native callback only the first time, and a
        // null token is stored but never forwarded.
        final boolean changed = !Objects.equals(previousToken, token);
        if (changed && token != null)
        {
            Log.d(TAG, "Got new Firebase token");
            withJni(() -> nativeOnNewFirebaseTokenCallback(token));
        }
    }

    /**
     * Runs the action at once when both init and jniInit have happened, and otherwise queues it.
     * Exceptions from the action are logged, not thrown.
     */
    public static synchronized void withJni(Runnable runnable)
    {
        if (initialized && jniInitialized)
        {
            try
            {
                runnable.run();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to run JNI action", t);
            }
        }
        else
        {
            pendingJniActions.add(runnable);
        }
    }

    private static synchronized void flushWithJni()
    {
        if (initialized && jniInitialized)
        {
            for (Runnable runnable : pendingJniActions)
            {
                try
                {
                    runnable.run();
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "Failed to run JNI action", t);
                }
            }

            // The queue is cleared only after every action has run, so one throwing action does
            // not stop the rest.
            pendingJniActions.clear();
        }
    }


    /**
     * Separate try blocks let analytics collection be switched even when setting the consent map
     * fails.
     */
    public static void setAnalyticsConsent(Activity context, boolean value)
    {
        // Both the consent map and analytics collection follow the given consent.
        try
        {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

            try
            {
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new HashMap<>();
                // Every consent type the library defines gets the same status, so granting or
                // denying covers all types at once.
                for (FirebaseAnalytics.ConsentType type : FirebaseAnalytics.ConsentType.values())
                {
                    consentMap.put(type, value ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
                }

                analytics.setConsent(consentMap);
            }
            catch (Throwable t)
            {
                // Can't set user consent map for some reason, ignore
                Log.e(TAG, "Failed to set consent map", t);
            }

            try
            {
                analytics.setAnalyticsCollectionEnabled(value);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to enable/disable analytics collection", t);
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Failed to setup consent", t);
        }
    }

    // crashlytics
    public static void setCrashlyticsKey(String name, String value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public static void reportCrashlyticsCrash(Throwable error)
    {
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    private static final class NonFatalError extends Exception
    {
        NonFatalError(String s)
        {
            super(s);
        }
    }

    /**
     * The custom key holds the message and is overwritten on each call, while the recorded
     * exception carries the sender as its message.
     */
    public static void sendNonFatalError(String sender, String message)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("non-fatal-error", message);
        crashlytics.recordException(new NonFatalError(sender));
    }

    // JNI callbacks
    public static native void nativeOnNewFirebaseTokenCallback(String firebaseToken);
    public static native void nativeOnLaunchThroughNotification(String metadata);
    /**
     * Called both for remote messages and for local notifications with metadata at the moment they
     * are shown.
     */
    public static native void nativeOnNotificationArrived(String metadata);
}
