/*
 * Checks that showRateUsDialog answers false before LoaderActivity is created and true afterwards.
 * It also checks that the engine is told the outcome through
 * nativeOnInAppReviewRequestResultCallback, both when the review flow fails and when the request
 * task is cancelled.
 */
package jam.inappreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.cytelor.marmalade.LoaderActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class JamInAppReviewTest
{
    @Test
    public void requestsReviewOnlyAfterInitAndTellsEngine() throws Exception
    {
        assertFalse(JamInAppReview.showRateUsDialog());

        Robolectric.buildActivity(LoaderActivity.class).create();
        // Clearing the log first lets the checks read this request's entries from index 0.
        ShadowLog.clear();
        assertTrue(JamInAppReview.showRateUsDialog());
        // Polls up to 100 times, 100 ms apart, idling the main looper until the engine callback
        // appears, because the result arrives later.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("main").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("nativeOnInAppReviewRequestResultCallback(false)", ShadowLog.getLogsForTag("main").get(0).msg);
        assertEquals("Review flow failed with code: -1", ShadowLog.getLogsForTag("JamInAppReview").get(1).msg);

        // A request that is cancelled, with no review exception, still tells the engine.
        final Field manager = JamInAppReview.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // Replaces the static manager with a proxy whose every method returns a cancelled task.
        manager.set(null, Proxy.newProxyInstance(ReviewManager.class.getClassLoader(), new Class<?>[] {ReviewManager.class},
                (proxy, method, args) -> Tasks.forCanceled()));
        ShadowLog.clear();
        assertTrue(JamInAppReview.showRateUsDialog());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nativeOnInAppReviewRequestResultCallback(false)", ShadowLog.getLogsForTag("main").get(0).msg);
    }
}
