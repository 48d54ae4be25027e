/*
 * Runs the JamGooglePlay entry points after a sign-in and reads what the engine receives as log
 * lines under tag "main". Setup queries availability before building the activity and signing in,
 * then drains and clears the log so each test sees only its own callbacks. Teardown runs the
 * activity through destroy, whose onDestroy calls JamGooglePlay.deinitialize.
 */
package com.cytelor.marmalade.s3eGooglePlayServices;

import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytelor.marmalade.LoaderActivity;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayJobsTest {
    private ActivityController<LoaderActivity> app;

    @Before
    public void signIn() {
        // Queried first: GooglePlayFirstQueryTest expects sign-in to report nothing to the engine
        // until a query has been made.
        s3eGooglePlayServicesAvailable();
        app = Robolectric.buildActivity(LoaderActivity.class).setup();
        s3eGooglePlayServicesSignIn();
        engine();
        ShadowLog.clear();
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    /**
     * Unlike InputTest's helper this does not clear the log, so callers clear it where they need a
     * fresh read.
     */
    private static List<String> engine() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("main").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void submitScoreAndLoadCurrentPlayerScore() {
        // Only the submission passing true gets a ScoreSubmitted callback; the current player
        // score loaded is 30; an unknown leaderboard gives an error callback with code 2.
        assertTrue(s3eGooglePlayServicesSubmitScore("sub", 10, true));
        assertTrue(s3eGooglePlayServicesSubmitScore("sub", 30, false));
        assertTrue(s3eGooglePlayServicesLoadCurrentPlayerLeaderboardScore("sub", 0, 0));
        assertTrue(s3eGooglePlayServicesLoadCurrentPlayerLeaderboardScore("none", 0, 0));
        assertEquals(List.of("native_ScoreSubmittedCallback(sub)",
                "native_CurrentPlayerLeaderboardScoreLoadedCallback(rank=1 score=30 player=local_player)",
                "native_ErrorCallback(2)"), engine());
    }

    @Test
    public void loadTopAndPlayerCenteredScores() {
        s3eGooglePlayServicesSubmitScore("top", 50, false);
        // Both loads report the single entry; the patterns accept any positive timestamp in
        // seconds, since it depends on the clock.
        assertTrue(s3eGooglePlayServicesLoadTopScores("top", 0, 0, 5, false));
        assertTrue(s3eGooglePlayServicesLoadPlayerCenteredScores("top", 0, 0, 5, true));
        List<String> lines = engine();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches("native_TopScoresLoadedCallback\\(id=top name=top order=1 scores=\\[1:local_player=50 \\(50 by Local Player at [1-9]\\d*s\\)]\\)"));
        assertTrue(lines.get(1).matches("native_PlayerCenteredScoresLoadedCallback\\(id=top name=top order=1 scores=\\[1:local_player=50 \\(50 by Local Player at [1-9]\\d*s\\)]\\)"));
    }

    @Test
    public void showScreensForResult() {
        assertTrue(s3eGooglePlayServicesShowAllLeaderboards());
        assertTrue(s3eGooglePlayServicesShowLeaderboard("lb"));
        assertTrue(s3eGooglePlayServicesShowAchievements());
        engine();
        // Screens are expected newest first; each uses request code 5001, and only the
        // single-leaderboard screen carries a leaderboard id.
        for (String action : new String[] {AchievementsClient.ACTION_SHOW_ACHIEVEMENTS,
                LeaderboardsClient.ACTION_SHOW_LEADERBOARD, LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS}) {
            IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
            assertEquals(action, started.intent.getAction());
            assertEquals(5001, started.requestCode);
            assertEquals(action.equals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD) ? "lb" : null,
                    started.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        }
    }

    @Test
    public void achievements() {
        // Callbacks come only for calls passing true, and progress 40 of 100 gets none, while 100
        // of 100 is reported as unlocked.
        assertTrue(s3eGooglePlayServicesUnlockAchievement("a1", true));
        assertTrue(s3eGooglePlayServicesRevealAchievement("a2", true));
        assertTrue(s3eGooglePlayServicesUnlockAchievement("a3", false));
        assertTrue(s3eGooglePlayServicesRevealAchievement("a4", false));
        assertTrue(s3eGooglePlayServicesSetAchievementProgress("a5", 40, true));
        assertTrue(s3eGooglePlayServicesSetAchievementProgress("a6", 100, true));
        assertEquals(List.of("native_AchievementUnlockedCallback(a1)", "native_AchievementRevealedCallback(a2)",
                "native_AchievementUnlockedCallback(a6)"), engine());
        ShadowLog.clear();
        assertTrue(s3eGooglePlayServicesLoadAchievements());
        // Type 1 marks the stepped achievements, and status 0 goes with those unlocked above, a1,
        // a3 and a6, callback or not.
        assertEquals(List.of("native_AchievementsLoadedCallback([a1 name=a1 type=0 status=0 steps=0/0, "
                + "a2 name=a2 type=0 status=1 steps=0/0, a3 name=a3 type=0 status=0 steps=0/0, "
                + "a4 name=a4 type=0 status=1 steps=0/0, a5 name=a5 type=1 status=1 steps=40/100, a6 name=a6 type=1 status=0 steps=100/100])"), engine());
    }
}
