package jam.inappreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JamInAppReviewTest
{
    @Test
    public void requestsReviewOnlyAfterInitAndTellsEngine() throws Exception
    {
        assertFalse(JamInAppReview.showRateUsDialog());

        Robolectric.buildActivity(LoaderActivity.class).create();
        ShadowLog.clear();
        assertTrue(JamInAppReview.showRateUsDialog());
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("main").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("nativeOnInAppReviewRequestResultCallback(false)", ShadowLog.getLogsForTag("main").get(0).msg);
        assertEquals("Review flow failed with code: -1", ShadowLog.getLogsForTag("JamInAppReview").get(1).msg);
    }
}
