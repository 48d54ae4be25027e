/*
 * Static entry points that native code calls to reach Play Games services, backed by at most one
 * JamGooglePlayImpl held in impl. initialize creates that impl only when the Play Games SDK class
 * can be loaded, and until then, or after a failure, every request is refused. Each request runs
 * prelude, which refuses it when there is no impl, or when the request needs a player and
 * isSignedIn is false. Otherwise the request is forwarded to the impl. Results arrive later
 * through the native_ methods, which the impl calls only once s3eGooglePlayServicesAvailable has
 * set nativeLoaded. The impl also writes isSignedIn as the sign-in state changes.
 */
package com.cytelor.marmalade.s3eGooglePlayServices;

import android.app.Activity;
import android.util.Log;

import com.cytelor.marmalade.s3eGooglePlayServices.impl.JamGooglePlayImpl;
import com.cytelor.marmalade.s3eGooglePlayServices.impl.s3eGooglePlayAchievement;
import com.cytelor.marmalade.s3eGooglePlayServices.impl.s3eGooglePlayLeaderboard;
import com.cytelor.marmalade.s3eGooglePlayServices.impl.s3eGooglePlayLeaderboardScore;

public final class JamGooglePlay {
    private static final String TAG = "JamGooglePlayServices";
    /**
     * Written by the impl. It becomes true after a player loads and false once authentication is
     * lost, and prelude reads it to gate requests that need a player.
     */
    public static boolean isSignedIn = false;
    public static boolean nativeLoaded = false;

    /**
     * Codes the impl passes to native_ErrorCallback. The impl uses -1 for requests that report no
     * error, so that value stays outside this set.
     */
    public static int ERROR_SIGNING_IN = 0;
    public static int ERROR_LOAD_ACHIEVEMENTS = 1;
    public static int ERROR_LOAD_CURRENT_PLAYER_LEADERBOARD_SCORE = 2;
    public static int ERROR_LOAD_PLAYER_CENTERED_SCORES = 3;
    public static int ERROR_LOAD_TOP_SCORES = 4;
    public static int ERROR_SUBMIT_SCORE = 5;
    public static int ERROR_UNLOCK_ACHIEVEMENT = 6;
    public static int ERROR_INCREMENT_ACHIEVEMENT = 7;
    public static int ERROR_REVEAL_ACHIEVEMENT = 8;

    /**
     * Set before the SDK probe, so a missing SDK or a failed construction is not retried on later
     * calls. deinitialize returns early while impl is null, so after such a failure initialize
     * stays a no-op.
     */
    private static boolean initialized = false;

    private static JamGooglePlayImpl impl = null;

    public static void initialize(Activity activity) {
        if (initialized) {
            return;
        }
        initialized = true;

        try {
            // Loading the class by name tests whether the Play Games SDK is present without
            // linking to it. If it is absent, impl stays null and every entry point reports not
            // available.
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
        } catch (Throwable t) {
            Log.i(TAG, "Not available");
            return;
        }

        // Throwable is caught, so any failure during SDK setup leaves impl null instead of
        // propagating to the caller.
        try {
            impl = new JamGooglePlayImpl(activity);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize", t);
        }
    }

    /**
     * Only the activity that created impl can tear it down, and calls from any other activity are
     * ignored. Clearing both fields lets a later initialize build a fresh impl.
     */
    public static void deinitialize(Activity activity) {
        if (!initialized) {
            return;
        }
        if (impl == null || impl.activity != activity) {
            return;
        }

        initialized = false;
        impl = null;
    }

    /**
     * Returns true when the caller must stop. Example: with an impl present but isSignedIn false,
     * prelude("SubmitScore", true) logs "SubmitScore - not logged in" and returns true, so the
     * caller returns false without contacting the service.
     */
    private static boolean prelude(String tag, boolean needSignedIn) {
        if (impl == null) {
            Log.v(TAG, tag + " - not available");
            return true;
        }
        if (needSignedIn && ! isSignedIn) {
            Log.i(TAG, tag + " - not logged in");
            return true;
        }
        Log.v(TAG, tag);
        return false;
    }

    /**
     * Besides reporting whether an impl exists, this marks the native side as ready, which enables
     * all later native_ callbacks from the impl.
     */
    public static boolean s3eGooglePlayServicesAvailable() {
        nativeLoaded = true;
        return impl != null;
    }

    /**
     * Passes false so that sign-in is allowed while signed out. The outcome arrives through
     * native_SignInCallback, or through native_ErrorCallback with ERROR_SIGNING_IN.
     */
    public static void s3eGooglePlayServicesSignIn() {
        if (prelude("SignIn", /* needSignedIn */ false)) return;
        impl.manualSignIn();
    }

    /**
     * Bypasses prelude, so it neither logs nor needs a signed-in player, and with no impl it does
     * nothing.
     */
    public static void refreshAutomaticSignIn() {
        if (impl != null) {
            impl.refreshAutomaticSignIn();
        }
    }

    /**
     * A true return here and in the methods below means only that the request was started. Success
     * or failure is reported later through the matching native_ callback.
     */
    public static boolean s3eGooglePlayServicesLoadCurrentPlayerLeaderboardScore(String leaderboardID, int timeSpanIdx, int collectionIdx) {
        if (prelude("LoadCurrentPlayerLeaderboardScore", true)) return false;
        impl.loadCurrentPlayerLeaderboardScore(leaderboardID, timeSpanIdx, collectionIdx);
        return true;
    }

    /**
     * useFallback reaches the impl as its forceReload argument.
     */
    public static boolean s3eGooglePlayServicesLoadPlayerCenteredScores(String leaderboardID, int timeSpanIdx, int collectionIdx, int maxSize, boolean useFallback) {
        if (prelude("LoadPlayerCenteredScores", true)) return false;
        impl.loadPlayerCenteredScores(leaderboardID, timeSpanIdx, collectionIdx, maxSize, useFallback);
        return true;
    }

    public static boolean s3eGooglePlayServicesLoadTopScores(String leaderboardID, int timeSpanIdx, int collectionIdx, int maxSize, boolean useFallback) {
        if (prelude("LoadTopScores", true)) return false;
        impl.loadTopScores(leaderboardID, timeSpanIdx, collectionIdx, maxSize, useFallback);
        return true;
    }

    public static boolean s3eGooglePlayServicesSubmitScore(String leaderboardID, int score, boolean waitForSubmitResult) {
        if (prelude("SubmitScore", true)) return false;
        impl.submitScore(leaderboardID, score, waitForSubmitResult);
        return true;
    }

    public static boolean s3eGooglePlayServicesShowAllLeaderboards() {
        if (prelude("ShowAllLeaderboards", true)) return false;
        impl.showAllLeaderboards();
        return true;
    }

    public static boolean s3eGooglePlayServicesShowLeaderboard(String leaderboardID) {
        if (prelude("ShowLeaderboard", true)) return false;
        impl.showLeaderboard(leaderboardID);
        return true;
    }

    public static boolean s3eGooglePlayServicesLoadAchievements() {
        if (prelude("LoadAchievements", true)) return false;
        impl.loadAchievements();
        return true;
    }

    public static boolean s3eGooglePlayServicesUnlockAchievement(String achievementID, boolean immediate) {
        if (prelude("UnlockAchievement", true)) return false;
        impl.unlockAchievement(achievementID, immediate);
        return true;
    }

    public static boolean s3eGooglePlayServicesSetAchievementProgress(String achievementID, int steps, boolean waitForSubmitResult) {
        if (prelude("SetAchievementProgress", true)) return false;
        impl.setAchievementProgress(achievementID, steps, waitForSubmitResult);
        return true;
    }

    public static boolean s3eGooglePlayServicesRevealAchievement(String achievementID, boolean immediate) {
        if (prelude("RevealAchievement", true)) return false;
        impl.revealAchievement(achievementID, immediate);
        return true;
    }

    public static boolean s3eGooglePlayServicesShowAchievements() {
        if (prelude("ShowAchievements", true)) return false;
        impl.showAchievements();
        return true;
    }

    /**
     * Implemented in native code. The impl calls these from task completion listeners, and only
     * while nativeLoaded is true.
     */
    public static native void native_SignInCallback(String json);
    public static native void native_SignOutCallback();
    public static native void native_AchievementsLoadedCallback(s3eGooglePlayAchievement[] achievements);
    public static native void native_AchievementUnlockedCallback(String achievementID);
    public static native void native_AchievementRevealedCallback(String achievementID);
    public static native void native_CurrentPlayerLeaderboardScoreLoadedCallback(s3eGooglePlayLeaderboardScore leaderboardScore);
    public static native void native_PlayerCenteredScoresLoadedCallback(s3eGooglePlayLeaderboard leaderboard);
    public static native void native_TopScoresLoadedCallback(s3eGooglePlayLeaderboard leaderboard);
    public static native void native_ScoreSubmittedCallback(String leaderboardID);
    public static native void native_ErrorCallback(int errorType);
}
