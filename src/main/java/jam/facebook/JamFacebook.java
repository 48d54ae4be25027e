/*
 * Applies the user's analytics consent to the Facebook SDK, after first turning on SDK debug
 * output and app-event logging when the app is built debuggable. Granting consent enables
 * auto-init and forces a full initialization, while denying it only disables auto-init. Advertiser
 * ID collection and automatic event logging follow the same flag.
 */
package jam.facebook;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

public class JamFacebook
{
    public static void setAnalyticsConsent(Activity context, boolean value)
    {
        // Reading the debug flag is best-effort, and any failure here is swallowed so that consent
        // is still applied below.
        try
        {
            ApplicationInfo appInfo = context.getApplicationInfo();

            // In debug builds log everything and enable debug logging.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }
        catch (Throwable t)
        {
            // We failed to get debug status, proceed without it.
        }


        // Facebook SDK functionality follows the given consent.
        try
        {
            if (value)
            {
                FacebookSdk.setAutoInitEnabled(true);
                // Once turned on we need to trigger full initialization manually
                FacebookSdk.fullyInitialize();
            }
            else
            {
                // Disable auto init so SDK won't fully initialize automatically
                FacebookSdk.setAutoInitEnabled(false);
            }

            FacebookSdk.setAdvertiserIDCollectionEnabled(value);

            FacebookSdk.setAutoLogAppEventsEnabled(value);
        }
        catch (Throwable t)
        {
            Log.e("JamFacebook", "Failed to set consent", t);
        }
    }
}
