/*
 * Receives Firebase push messages and token refreshes for the app and hands them to JamFirebase.
 */
package jam.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Processes incoming push messages.
 */
public final class MessagingService extends FirebaseMessagingService
{
    private static final String LOG = "FirebaseMsgSrv";

    /**
     * Called when a remote message is received. Passes its metadata to the native side.
     *
     * @param message The Remote message.
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.i(LOG, "Received remote message: " + message.getData());

        // A missing metadata entry becomes an empty string so the native callback never gets null,
        // and the call is queued if native code is not ready yet.
        String metadata = message.getData().get(NotificationScheduler.NOTIFICATION_INTENT_METADATA_EXTRA);
        if (metadata == null)
            metadata = "";

        final String metadataInternal = metadata;
        JamFirebase.withJni(() -> JamFirebase.nativeOnNotificationArrived(metadataInternal));
    }

    @Override
    public void onNewToken(String token)
    {
        // Goes through the same dedupe as the token request made in init.
        JamFirebase.onNewFirebaseToken(token);
    }
}
