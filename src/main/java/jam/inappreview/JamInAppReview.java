/*
 * Bridges the Play in-app review flow to native code. init stores one review manager and activity,
 * and showRateUsDialog then asks for review info asynchronously. On success it launches the review
 * flow, and it reports the request outcome through the native callback.
 */
package jam.inappreview;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class JamInAppReview
{
    private static final String TAG = "JamInAppReview";

    /**
     * Set once by init, and later init calls return early, so the first activity passed stays in
     * use for every review request.
     */
    private static boolean initialized = false;
    private static ReviewManager manager;
    private static Activity myActivity;

    public static void init(Activity activity)
    {
        if (initialized)
        {
            return;
        }

        manager = ReviewManagerFactory.create(activity);
        myActivity = activity;

        initialized = true;

        Log.d(TAG, "Initialization done.");
    }

    @SuppressWarnings("unused")
    public static boolean showRateUsDialog()
    {
        Log.d(TAG, "ShowRateUsDialog called.");

        // Calling before init returns false without starting a request, so no native callback
        // follows.
        if (!initialized)
        {
            Log.e(TAG, "Not initialized.");

            return false;
        }

        if (manager == null)
        {
            Log.e(TAG, "Internal review manager is null.");

            return false;
        }

        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The listener runs later, after this method has returned. The value it reports reflects
        // only whether review info was obtained, not whether a review was shown or submitted.
        request.addOnCompleteListener(task ->
        {
            if (myActivity == null)
            {
                Log.e(TAG, "Null activity in request callback.");

                onInAppReviewRequestResultCallback(false);
                return;
            }

            if (task.isSuccessful())
            {
                Log.d(TAG, "Review flow request success.");

                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(myActivity, reviewInfo);
                flow.addOnCompleteListener((x) -> { /*we don't care if it worked*/ });
            }
            else if (task.getException() instanceof ReviewException)
            {
                int reviewErrorCode = ((ReviewException)task.getException()).getErrorCode();
                Log.w(TAG, "Review flow failed with code: " + reviewErrorCode);
            }
            else
            {
                Log.w(TAG, "Review flow failed", task.getException());
            }

            // Reached after the success branch and both failure branches, so each completed
            // request yields one native callback, as the null-activity path also does.
            onInAppReviewRequestResultCallback(task.isSuccessful());
        });

        // True only means a request was started; its outcome arrives through the callback.
        return true;
    }

    private static void onInAppReviewRequestResultCallback(final boolean result)
    {
        Log.d(TAG, "Review request result callback: " + result);

        nativeOnInAppReviewRequestResultCallback(result);
    }

    public static native void nativeOnInAppReviewRequestResultCallback(final boolean result);
}
