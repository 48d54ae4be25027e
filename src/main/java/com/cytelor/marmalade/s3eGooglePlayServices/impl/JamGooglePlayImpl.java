/*
 * Drives the Play Games clients for one activity on behalf of JamGooglePlay. The constructor
 * initializes the SDK and gets the sign-in and players clients; the leaderboards and achievements
 * clients are created on first use. refreshAutomaticSignIn and manualSignIn end in
 * didAuthenticate, which loads the player, sets the shared isSignedIn and sends player JSON, or in
 * didLoseAuthentication, which clears that state and reports sign-out. Each request starts a Task
 * and hands it to listen, listenAnnotatedData or listenVoid, which turn cancellation, failure or a
 * null result into native_ErrorCallback and pass a real result to a lambda that converts it for
 * native code.
 */
package com.cytelor.marmalade.s3eGooglePlayServices.impl;

import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.isSignedIn;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.nativeLoaded;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_AchievementRevealedCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_AchievementUnlockedCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_AchievementsLoadedCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_CurrentPlayerLeaderboardScoreLoadedCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_ErrorCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_PlayerCenteredScoresLoadedCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_ScoreSubmittedCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_SignInCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_SignOutCallback;
import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.native_TopScoresLoadedCallback;

import android.app.Activity;
import android.content.Intent;
import android.util.JsonWriter;
import android.util.Log;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay;

import java.io.IOException;
import java.io.StringWriter;

public class JamGooglePlayImpl {
    private static final String TAG = "JamGooglePlayImpl";

    /**
     * Request code passed to startActivityForResult whenever a Play Games screen is shown.
     */
    private static final int RC_UNUSED = 5001;

    /**
     * Public so that JamGooglePlay.deinitialize can check that it is tearing down the impl of the
     * same activity.
     */
    public final Activity activity;

    private final GamesSignInClient gamesSignInClient;
    private final PlayersClient playersClient;

    // Lazily-initialized
    private LeaderboardsClient leaderboardsClientLazy = null;
    private AchievementsClient achievementsClientLazy = null;

    // Last player reported as signed in, null after authentication is lost
    private Player currentPlayer = null;

    public JamGooglePlayImpl(Activity activity) {
        this.activity = activity;

        // Must run before the PlayGames client getters below. Any exception here propagates to
        // JamGooglePlay.initialize, which catches it and leaves impl null.
        PlayGamesSdk.initialize(activity);

        gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        playersClient = PlayGames.getPlayersClient(activity);
    }

    /**
     * Creates the client on first call and returns the same instance afterwards;
     * achievementsClient follows the same pattern.
     */
    private LeaderboardsClient leaderboardsClient() {
        if (leaderboardsClientLazy == null) {
            leaderboardsClientLazy = PlayGames.getLeaderboardsClient(activity);
        }
        return leaderboardsClientLazy;
    }

    private AchievementsClient achievementsClient() {
        if (achievementsClientLazy == null) {
            achievementsClientLazy = PlayGames.getAchievementsClient(activity);
        }
        return achievementsClientLazy;
    }

    /**
     * Checks the current authentication status without starting a sign-in flow. A failed check
     * counts the same as not being authenticated.
     */
    public void refreshAutomaticSignIn() {
        gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                didAuthenticate();
            } else {
                didLoseAuthentication();
            }
        });
    }

    /**
     * Authentication alone does not count as signed in. The player must also load, otherwise the
     * state is cleared as a lost authentication.
     */
    private void didAuthenticate() {
        playersClient.getCurrentPlayer().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e(TAG, "Did authenticate, but failed to load player", task.getException());
                didLoseAuthentication();
                return;
            }

            Player playerResult = task.getResult();
            if (playerResult == null) {
                Log.e(TAG, "Did authenticate and get player, but the player is null");
                didLoseAuthentication();
                return;
            }

            // Repeated refreshes that return the same player do not send native_SignInCallback
            // again. didLoseAuthentication clears currentPlayer, so the next authentication is
            // reported even for the same player.
            if (currentPlayer != null && currentPlayer.equals(playerResult)) {
                // Redundant notification - ignore
                return;
            }

            String json;
            try {
                json = buildPlayerJson(playerResult);
            } catch (IOException exception) {
                Log.e(TAG, "Did authenticate and get player, but failed to build player json", exception);
                // Returns without touching currentPlayer or isSignedIn, so the previous state is
                // kept and no callback is sent.
                return;
            }

            // State is updated before the callback, so isSignedIn is already true when native code
            // receives the JSON.
            currentPlayer = playerResult;
            isSignedIn = true;
            if (nativeLoaded) {
                native_SignInCallback(json);
            }
        });
    }

    /**
     * Produces an object with two string fields. Example: player id "p1" with display name "Player
     * One" gives {"playerId":"p1","displayName":"Player One"}.
     */
    private String buildPlayerJson(Player player) throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter jwriter = new JsonWriter(writer);

        jwriter.beginObject();
        jwriter.name("playerId").value(player.getPlayerId());
        jwriter.name("displayName").value(player.getDisplayName());
        jwriter.endObject();
        jwriter.close();

        return writer.toString();
    }

    /**
     * currentPlayer is always cleared, but native_SignOutCallback fires only on a transition from
     * signed in. isSignedIn is still true while that callback runs.
     */
    private void didLoseAuthentication() {
        currentPlayer = null;
        if (isSignedIn) {
            if (nativeLoaded) {
                native_SignOutCallback();
            }
            isSignedIn = false;
        }
    }

    /**
     * Unlike refreshAutomaticSignIn, a failure here is also reported with ERROR_SIGNING_IN before
     * the state is cleared.
     */
    public void manualSignIn() {
        gamesSignInClient.signIn().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                didAuthenticate();
            } else {
                Log.e(TAG, "Failed to manually sign in", task.getException());
                if (nativeLoaded) {
                    native_ErrorCallback(JamGooglePlay.ERROR_SIGNING_IN);
                }
                didLoseAuthentication();
            }
        });
    }

    /**
     * timeSpan and collection are handed to the leaderboards client unchecked. The wrapped score
     * object is built inside the listener, because listenAnnotatedData releases the loaded data
     * once the listener returns.
     */
    public void loadCurrentPlayerLeaderboardScore(String leaderboardID, int timeSpan, int collection) {
        Task<AnnotatedData<LeaderboardScore>> task = leaderboardsClient().loadCurrentPlayerLeaderboardScore(
                leaderboardID,
                timeSpan,
                collection
        );
        listenAnnotatedData(
                task,
                "loadCurrentPlayerLeaderboardScore(" + leaderboardID + ", " + timeSpan + ", " + collection + ")",
                JamGooglePlay.ERROR_LOAD_CURRENT_PLAYER_LEADERBOARD_SCORE,
                leaderboardScore -> {
                    if (nativeLoaded) {
                        native_CurrentPlayerLeaderboardScoreLoadedCallback(new s3eGooglePlayLeaderboardScore(leaderboardScore));
                    }
                }
        );
    }

    /**
     * The s3eGooglePlayLeaderboard copies every score out of the buffer inside the listener,
     * before listenAnnotatedData releases the result. loadTopScores relies on the same order.
     */
    public void loadPlayerCenteredScores(String leaderboardID, int timeSpan, int collection, int maxResultCount, boolean forceReload) {
        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = leaderboardsClient().loadPlayerCenteredScores(
                leaderboardID,
                timeSpan,
                collection,
                maxResultCount,
                forceReload
        );
        listenAnnotatedData(
                task,
                "loadPlayerCenteredScores(" + leaderboardID + ", " + timeSpan + ", " + collection + ", " + maxResultCount + ", " + forceReload + ")",
                JamGooglePlay.ERROR_LOAD_PLAYER_CENTERED_SCORES,
                leaderboardScores -> {
                    if (nativeLoaded) {
                        native_PlayerCenteredScoresLoadedCallback(new s3eGooglePlayLeaderboard(leaderboardID, leaderboardScores));
                    }
                }
        );
    }

    public void loadTopScores(String leaderboardID, int timeSpan, int collection, int maxResultCount, boolean forceReload) {
        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = leaderboardsClient().loadTopScores(
                leaderboardID,
                timeSpan,
                collection,
                maxResultCount,
                forceReload
        );
        listenAnnotatedData(
                task,
                "loadTopScores(" + leaderboardID + ", " + timeSpan + ", " + collection + ", " + maxResultCount + ", " + forceReload + ")",
                JamGooglePlay.ERROR_LOAD_TOP_SCORES,
                leaderboardScores -> {
                    if (nativeLoaded) {
                        native_TopScoresLoadedCallback(new s3eGooglePlayLeaderboard(leaderboardID, leaderboardScores));
                    }
                }
        );
    }

    public void submitScore(String leaderboardID, int score, boolean waitForResult) {
        // Without waitForResult the submission gets no listener, so neither a success callback nor
        // an error code reaches native code.
        if (!waitForResult) {
            leaderboardsClient().submitScore(
                    leaderboardID,
                    score
            );
        } else {
            // The immediate variant reports the leaderboard id from the server's response, not the
            // requested one.
            Task<ScoreSubmissionData> task = leaderboardsClient().submitScoreImmediate(
                    leaderboardID,
                    score
            );
            listen(
                    task,
                    "submitScore(" + leaderboardID + ", " + score + ")",
                    JamGooglePlay.ERROR_SUBMIT_SCORE,
                    data -> {
                        if (nativeLoaded) {
                            native_ScoreSubmittedCallback(data.getLeaderboardId());
                        }
                    }
            );
        }
    }

    public void showAllLeaderboards() {
        Task<Intent> task = leaderboardsClient().getAllLeaderboardsIntent();
        // errorType -1 means a failure to get the intent is only logged, and no native error is
        // sent. The leaderboard and achievement screens use the same rule.
        listen(task, "showAllLeaderboards", -1, intent -> {
            activity.startActivityForResult(intent, RC_UNUSED);
        });
    }

    public void showLeaderboard(String leaderboardID) {
        Task<Intent> task = leaderboardsClient().getLeaderboardIntent(leaderboardID);
        listen(task, "showLeaderboard(" + leaderboardID + ")", -1, intent -> {
            activity.startActivityForResult(intent, RC_UNUSED);
        });
    }

    public void loadAchievements() {
        // Passing false allows cached achievement data to be returned instead of forcing a reload.
        Task<AnnotatedData<AchievementBuffer>> task = achievementsClient().load(false);
        listenAnnotatedData(
                task,
                "loadAchievements",
                JamGooglePlay.ERROR_LOAD_ACHIEVEMENTS,
                achievementBuffer -> {
                    if (nativeLoaded) {
                        // Each entry is copied into an s3eGooglePlayAchievement before the
                        // listener returns and the buffer is released.
                        int count = achievementBuffer.getCount();
                        s3eGooglePlayAchievement[] achievements = new s3eGooglePlayAchievement[count];
                        for (int i = 0; i < count; ++i) {
                            s3eGooglePlayAchievement ach = new s3eGooglePlayAchievement(achievementBuffer.get(i));
                            achievements[i] = ach;
                            Log.v(TAG, ach.name + " status is " + ach.status);
                        }
                        native_AchievementsLoadedCallback(achievements);
                    }
                }
        );
    }

    public void unlockAchievement(String achievementID, boolean immediate) {
        // As with submitScore, the non-immediate path reports nothing back to native code.
        if (!immediate) {
            achievementsClient().unlock(achievementID);
        } else {
            Task<Void> task = achievementsClient().unlockImmediate(achievementID);
            listenVoid(
                    task,
                    "unlockAchievement(" + achievementID + ")",
                    JamGooglePlay.ERROR_UNLOCK_ACHIEVEMENT,
                    () -> {
                        if (nativeLoaded) {
                            native_AchievementUnlockedCallback(achievementID);
                        }
                    }
            );
        }
    }

    public void setAchievementProgress(String achievementID, int steps, boolean waitForResult) {
        if (!waitForResult) {
            achievementsClient().setSteps(achievementID, steps);
        } else {
            Task<Boolean> task = achievementsClient().setStepsImmediate(achievementID, steps);
            // Only a true result, the achievement being unlocked, is reported to native code; a
            // null result goes to the error path.
            listen(task, "setStepsImmediate(" + achievementID + ", " + steps + ")", JamGooglePlay.ERROR_INCREMENT_ACHIEVEMENT, unlocked -> {
                // unlocked is a Boolean that is unboxed here. listen only calls this lambda with a
                // non-null result, so the unboxing cannot meet null.
                if (nativeLoaded && unlocked) {
                    native_AchievementUnlockedCallback(achievementID);
                }
            });
        }
    }

    public void revealAchievement(String achievementID, boolean immediate) {
        if (!immediate) {
            achievementsClient().reveal(achievementID);
        } else {
            Task<Void> task = achievementsClient().revealImmediate(achievementID);
            listenVoid(
                    task,
                    "revealAchievement(" + achievementID + ")",
                    JamGooglePlay.ERROR_REVEAL_ACHIEVEMENT,
                    () -> {
                        if (nativeLoaded) {
                            native_AchievementRevealedCallback(achievementID);
                        }
                    }
            );
        }
    }

    public void showAchievements() {
        Task<Intent> task = achievementsClient().getAchievementsIntent();
        listen(task, "showAchievements", -1, intent -> {
            activity.startActivityForResult(intent, RC_UNUSED);
        });
    }

    // Callbacks invoked by the task listener helpers below

    public interface Listener<T> {
        void accept(T value);
    }

    /**
     * No-argument form for Task<Void>, whose result carries nothing to pass on.
     */
    public interface ListenerVoid {
        void accept();
    }

    /**
     * Every outcome is logged. The listener runs only with a non-null result; otherwise
     * native_ErrorCallback(errorType) is sent unless errorType is -1 or nativeLoaded is false.
     * Example: a cancelled submitScoreImmediate task logs a warning, leaves result null, and sends
     * ERROR_SUBMIT_SCORE.
     */
    private static <T> void listen(Task<T> task, String taskName, int errorType, Listener<T> listener) {
        task.addOnCompleteListener(completedTask -> {
            T result;
            if (completedTask.isCanceled()) {
                Log.w(TAG, "Task " + taskName + " was cancelled");
                result = null;
            } else if (completedTask.isSuccessful()) {
                result = completedTask.getResult();
                if (result == null) {
                    Log.e(TAG, "Task " + taskName + " was successful, but has null result");
                }
            } else {
                result = null;
                Exception ex = completedTask.getException();
                if (ex != null) {
                    Log.w(TAG, "Task " + taskName + " finished with an exception", ex);
                } else {
                    Log.e(TAG, "Task " + taskName + " finished without any exception");
                }
            }

            if (result != null) {
                listener.accept(result);
            } else if (errorType != -1 && nativeLoaded) {
                native_ErrorCallback(errorType);
            }
        });
    }

    /**
     * Same outcome handling as listen, but first unwraps the AnnotatedData. A null wrapper and a
     * null wrapped value both take the error path.
     */
    private static <T> void listenAnnotatedData(Task<AnnotatedData<T>> task, String taskName, int errorType, Listener<T> listener) {
        task.addOnCompleteListener(completedTask -> {
            T result;
            if (completedTask.isCanceled()) {
                Log.w(TAG, "Task " + taskName + " was cancelled");
                result = null;
            } else if (completedTask.isSuccessful()) {
                AnnotatedData<T> data = completedTask.getResult();
                if (data == null) {
                    Log.e(TAG, "Task " + taskName + " was successful, but has null result");
                    result = null;
                } else {
                    result = data.get();
                    if (result == null) {
                        Log.e(TAG, "Task " + taskName + " was successful, but returned AnnotatedData that contained null");
                    }
                }
            } else {
                result = null;
                Exception ex = completedTask.getException();
                if (ex != null) {
                    Log.w(TAG, "Task " + taskName + " finished with an exception", ex);
                } else {
                    Log.e(TAG, "Task " + taskName + " finished without any exception");
                }
            }

            if (result != null) {
                try {
                    listener.accept(result);
                } finally {
                    // Runs in finally, so releasable results are freed even if the listener
                    // throws. Listeners must therefore copy anything they need before returning.
                    if (result instanceof Releasable) {
                        ((Releasable) result).release();
                    }
                }
            } else if (errorType != -1 && nativeLoaded) {
                native_ErrorCallback(errorType);
            }
        });
    }

    /**
     * Success calls the listener and returns early. Cancellation and failure fall through to the
     * shared error report below.
     */
    private static void listenVoid(Task<Void> task, String taskName, int errorType, ListenerVoid listener) {
        task.addOnCompleteListener(completedTask -> {
            if (completedTask.isCanceled()) {
                Log.w(TAG, "Task " + taskName + " was cancelled");
            } else if (completedTask.isSuccessful()) {
                listener.accept();
                return;
            } else {
                Exception ex = completedTask.getException();
                if (ex != null) {
                    Log.w(TAG, "Task " + taskName + " finished with an exception", ex);
                } else {
                    Log.w(TAG, "Task " + taskName + " finished without any exception");
                }
            }

            if (errorType != -1 && nativeLoaded) {
                native_ErrorCallback(errorType);
            }
        });
    }
}
