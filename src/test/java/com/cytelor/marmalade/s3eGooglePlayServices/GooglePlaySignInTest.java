/*
 * While signed out, every JamGooglePlay entry point must return false, send the engine nothing and
 * start no screen. Afterwards a sign-in, a sign-out made outside the app and a new sign-in must
 * each reach the engine exactly once.
 */
package com.cytelor.marmalade.s3eGooglePlayServices;

import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytelor.marmalade.LoaderActivity;
import com.google.android.gms.games.GamesSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySignInTest {
    private static List<String> engine() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("main").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void signedOutEntriesRefuseThenSignInIsReportedOnce() throws Exception {
        s3eGooglePlayServicesAvailable();
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // Short-circuiting means the first call returning true skips the rest, but the assertion
        // then fails anyway.
        assertFalse(s3eGooglePlayServicesSubmitScore("lb", 1, true)
                || s3eGooglePlayServicesLoadCurrentPlayerLeaderboardScore("lb", 0, 0)
                || s3eGooglePlayServicesLoadPlayerCenteredScores("lb", 0, 0, 5, false)
                || s3eGooglePlayServicesLoadTopScores("lb", 0, 0, 5, false)
                || s3eGooglePlayServicesShowAllLeaderboards()
                || s3eGooglePlayServicesShowLeaderboard("lb")
                || s3eGooglePlayServicesLoadAchievements()
                || s3eGooglePlayServicesUnlockAchievement("a", true)
                || s3eGooglePlayServicesSetAchievementProgress("a", 1, true)
                || s3eGooglePlayServicesRevealAchievement("a", true)
                || s3eGooglePlayServicesShowAchievements());
        assertEquals(List.of(), engine());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        s3eGooglePlayServicesSignIn();
        // An explicit sign-in followed by the resume-time refresh must still yield a single SignIn
        // callback.
        refreshAutomaticSignIn();
        String signedIn = "native_SignInCallback({\"playerId\":\"local_player\",\"displayName\":\"Local Player\"})";
        assertEquals(List.of(signedIn), engine());
        assertTrue(isSignedIn);

        // The player signs out in Play Games, then signs in again with the same account.
        Field signedInField = GamesSignInClient.class.getDeclaredField("signedIn");
        signedInField.setAccessible(true);
        // Clears the static signedIn field by reflection, so the next refresh sees the player
        // signed out and reports SignOut before the new sign-in.
        signedInField.set(null, false);
        refreshAutomaticSignIn();
        s3eGooglePlayServicesSignIn();
        // Each change of state is reported once: the first sign-in, the sign-out, then the new
        // sign-in.
        assertEquals(List.of(signedIn, "native_SignOutCallback()", signedIn), engine());
        assertTrue(isSignedIn);
    }
}
