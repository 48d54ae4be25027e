package com.cytelor.marmalade.s3eGooglePlayServices2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

/**
 * A helper class to sign in to Google Play Games Services. Use via the following lifecycle
 * methods: onStart(), onStop(), onActivityResult(). Respond to the callbacks by
 * implementing GameHelperListener.
 */
public class GameHelper {

  /**
   * Bit flags for clientsToUse. CLIENT_ALL covers every flag defined here, which is only
   * CLIENT_GAMES.
   */
  public static final int CLIENT_NONE = 0x00;
  public static final int CLIENT_GAMES = 0x01;
  public static final int CLIENT_ALL = CLIENT_GAMES;

  static final String TAG = "GameHelper";
      
  /**
   * Set once by setup(). Until then assertConfigured() throws, and a second setup() also throws.
   */
  private boolean mSetupDone = false;

  /**
   * True from the start of a sign-in until giveUp(), succeedSignIn(), onStop() or signOut() clears
   * it. While true, beginUserInitiatedSignIn() returns without starting another flow.
   */
  private boolean mConnecting = false;
  
  /**
   * Recomputed on each beginUserInitiatedSignIn(). hasSignInError() reports it even when no
   * failure reason is recorded.
   */
  private boolean mAppIdValError = false;
  
  Context mAppContext = null;

  Activity mActivity = null;

  GoogleSignInClient mGoogleSignInClient = null;
  GoogleSignInAccount mGoogleSignInAccount = null;
  GoogleSignInOptions mGoogleSignInOptions = null;
  GamesClient mGamesClient = null;

  // what clients you want
  int mRequestedClients = CLIENT_NONE;

  // Whether to show error dialogs or not
  boolean mShowErrorDialogs = true;

  // Whether to log debug to logcat. Helps in debugging.
  boolean mDebugLog = true;

  Handler mHandler;
  
  // Listener
  GameHelperListener mListener = null;

  // Default request code
  static final int RC_SIGN_IN = 9333;
  /**
   * Passed as the request code of the Play services error dialog. onActivityResult() checks it,
   * together with response 10001, to detect a sign-out made outside the app.
   */
  static final int RC_UNUSED = 9002;

  // Default MaxAutoSignInAttempts
  static final int DEFAULT_MAX_SIGN_IN_ATTEMPTS = 3;

  int mMaxAutoSignInAttempts = DEFAULT_MAX_SIGN_IN_ATTEMPTS;

  // Set to true when the current sign-in operation was initiated from the user
  // (by clicking
  // the sign-in button). Set back to false once the sign-in operation
  // completes (either
  // with success or failure).
  boolean mUserInitiatedSignIn = false;

  // The error that happened during sign-in.
  SignInFailureReason mSignInFailureReason = null;
  
  /**
   * Both stay empty until a player is loaded. A success reported before that, such as
   * beginUserInitiatedSignIn() on an already signed-in device, hands the listener an empty string.
   */
  private String mUserPlayGamesId = "";
  private String mUserDataJson = "";

  /**
   * Constructs a GameHelper object, initially tied to the given Activity. After
   * constructing this object, call setup() from your Activity's onCreate()
   * method to configure this GameHelper.
   *
   * @param activity
   *            The Activity object associated with this GameHelper. Needed for
   *            various GMS APIs to function.
   * @param clientsToUse
   *            The API clients to use (see CLIENT_* constants).
   */
  public GameHelper(Activity activity, int clientsToUse) {
	  
	// The application context outlives the Activity and is used for preferences and account
	// lookups. onStart() replaces both fields.
	mActivity = activity;
	mAppContext = activity.getApplicationContext();
    mRequestedClients = clientsToUse;
    // new Handler() binds to the calling thread's Looper, so construct this on a thread that has
    // one, normally the UI thread.
    mHandler = new Handler();
    
  }  
  
  private void SetDefaultAutomaticSignInFailure()
  {
	  // Service code 4 with activity result 10002. showFailureDialog() maps 10002 to a fixed
	  // message rather than a Play services dialog.
	  mSignInFailureReason = new SignInFailureReason(4, 10002);
  }
  
  private void ShowGamesWelcomePopup(GoogleSignInAccount signedInAccount)
  {
	  // Keeps a games client for this account and anchors its popups at the top centre of the
	  // Activity's content view. mActivity must be set, and onStop() clears it.
	  mGamesClient = Games.getGamesClient(mActivity, signedInAccount);
      mGamesClient.setViewForPopups(mActivity.findViewById(android.R.id.content));
	  mGamesClient.setGravityForPopups(Gravity.CENTER | Gravity.TOP);
  }
  
  /**
   * The OK button has no listener, so it only dismisses the dialog.
   */
  static Dialog makeSimpleDialog(Activity activity, String text) {
    return (new AlertDialog.Builder(activity)).setMessage(text)
        .setNeutralButton(android.R.string.ok, null).create();
  }

  static Dialog makeSimpleDialog(Activity activity, String title, String text) {
      return (new AlertDialog.Builder(activity)).setMessage(text).setTitle(title)
          .setNeutralButton(android.R.string.ok, null).create();
    }
  
  /**
   * Silent variant. On failure it records the default failure reason and reports failure without
   * showing any UI.
   */
  private void retrieveUserPlayGamesInformation(GoogleSignInAccount account)
  {
	  debugLog("retrieveUserPlayGamesInformation");
	  final Task<Player> task = Games.getPlayersClient(mActivity, account).getCurrentPlayer();
	  // Registering with the Activity ties the listener to its lifecycle, so it is dropped once
	  // the Activity stops.
	  task.addOnCompleteListener(mActivity, new OnCompleteListener<Player>() {
		  @Override
		  public void onComplete(Task<Player> task) {
			  try {
				  Player player = task.getResult(ApiException.class);
				  debugLog("retrieveUserPlayGamesInformation success:\nplayer id: " + player.getPlayerId() + "\ndisplay name: " + player.getDisplayName());
				  mUserPlayGamesId = player.getPlayerId();
				  // JSONObject.quote escapes quotes and backslashes. For example, id "123" and
				  // name "Ann" give {"playerId":"123","displayName":"Ann"}.
				  mUserDataJson = "{\"playerId\":" + JSONObject.quote(player.getPlayerId()) + ",\"displayName\":" + JSONObject.quote(player.getDisplayName()) + "}";
				  // signed in from device, no need to try to pull results with intent
				  notifyListener(true);
				  return;
			  }
			  catch (ApiException apiException) {
				  debugLog("retrieveUserPlayGamesInformation failed.");
				  // signin from device failed, set default failure reason for correct error handling
				  SetDefaultAutomaticSignInFailure();
				  // notify user directly
				  notifyListener(false);
			  }
		  }
	  });
  }
  
  /**
   * Interactive variant. On failure it launches the sign-in intent instead of notifying, and the
   * outcome arrives later in onActivityResult() under RC_SIGN_IN.
   */
  private void retrieveUserPlayGamesInformationWithIntent(GoogleSignInAccount account)
  {
	  debugLog("retrieveUserPlayGamesInformationWithIntent");
	  final Task<Player> task = Games.getPlayersClient(mActivity, account).getCurrentPlayer();
	  task.addOnCompleteListener(mActivity, new OnCompleteListener<Player>() {
		  @Override
		  public void onComplete(Task<Player> task) {
			  try {
				  Player player = task.getResult(ApiException.class);
				  debugLog("retrieveUserPlayGamesInformationWithIntent success:\nplayer id: " + player.getPlayerId() + "\ndisplay name: " + player.getDisplayName());
				  mUserPlayGamesId = player.getPlayerId();
				  mUserDataJson = "{\"playerId\":" + JSONObject.quote(player.getPlayerId()) + ",\"displayName\":" + JSONObject.quote(player.getDisplayName()) + "}";
				  notifyListener(true);
				  return;
			  }
			  catch (ApiException apiException) {
				  debugLog("retrieveUserPlayGamesInformationWithIntent failed.");
				  // as user ventured so far, he should see sign in intent
				  tryStartSignInIntent(mGoogleSignInClient);
			  }
		  }
	  });
  }
  
  /**
   * Activity results 10002, 10003 and 10004 get fixed strings. Any other value falls back to the
   * Play services dialog for serviceErrorCode. With no Activity it only logs.
   */
  public static void showFailureDialog(Activity activity, int activityResultCode, int serviceErrorCode) {
    if (activity == null) {
      Log.e(TAG, "*** No Activity. Can't show failure dialog!");
      return;
    }

    Dialog errorDialog;

    switch (activityResultCode) {
      case 10002:
        errorDialog = makeSimpleDialog(activity, GameHelperUtils.getString(activity, 1));
        break;
      case 10003:
        errorDialog = makeSimpleDialog(activity, GameHelperUtils.getString(activity, 3));
        break;
      case 10004:
        errorDialog = makeSimpleDialog(activity, GameHelperUtils.getString(activity, 2));
        break;
      default:
        // No meaningful Activity response code, so generate default Google
        // Play services dialog
        errorDialog = GooglePlayServicesUtil.getErrorDialog(
            serviceErrorCode, activity, RC_UNUSED, null);
        // getErrorDialog returns null when Play services has no standard dialog for the code.
        if (errorDialog == null) {
          // get fallback dialog
          Log.e(TAG,
              "No standard error dialog available. Making fallback dialog.");
          errorDialog = makeSimpleDialog(
              activity,
              GameHelperUtils.getString(activity, 0) + " "
                  + GameHelperUtils.errorCodeToString(serviceErrorCode));
        }
    }
    errorDialog.show();
  }
  
  private void tryLogAccountData(GoogleSignInAccount accountData)
  {
	  if(accountData != null)
	  {
		  // tokens are only reported as present, never printed
		  Log.d(TAG, "Account info:"
				  + "\nid: " + mGoogleSignInAccount.getId() 
				  + "\naccount: " + (mGoogleSignInAccount.getAccount() != null ? mGoogleSignInAccount.getAccount().toString() : null)
				  + "\nid token: " + (mGoogleSignInAccount.getIdToken() != null ? "<present>" : null)
				  + "\nserver auth code: " + (mGoogleSignInAccount.getServerAuthCode() != null ? "<present>" : null)
				  + "\nhash code: " + mGoogleSignInAccount.hashCode()
				  + "\nzad method: " + mGoogleSignInAccount.zad()
				  + "\nzac - obfuscated identifier: " + mGoogleSignInAccount.zac());
	  }
  }  
  
  /**
   * Does nothing when the client is null. The result comes back through onActivityResult() with
   * RC_SIGN_IN.
   */
  private void tryStartSignInIntent(GoogleSignInClient client)
  {
	  if(client != null)
	  {
		  Intent signInIntent = client.getSignInIntent();
		  mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
	  }
  }  

  /**
   * Throws IllegalStateException until setup() has completed.
   */
  void assertConfigured(String operation) {
    if (!mSetupDone) {
      String error = "GameHelper error: Operation attempted without setup: "
          + operation
          + ". The setup() method must be called before attempting any other operation.";
      logError(error);
      throw new IllegalStateException(error);
    }
  }

  /*
   * CONNECTION-RELATED METHODS
   */

  /**
   * Starts a user-initiated sign-in flow. This should be called when the user
   * clicks on a "Sign In" button. If the app_id is not numeric, the listener's
   * onSignInFailed() is called. If the user is already signed in, the listener
   * is notified of success directly.
   */
  public void beginUserInitiatedSignIn() {
	debugLog("initial check app_id value");
	String appId = GameHelperUtils.getAppIdFromResource(mAppContext);
	// The pattern needs one or more digits only: "12345" passes, while "" and "12a" fail.
	mAppIdValError = !appId.matches("^[0-9]+$");
	if(mAppIdValError) // app_id must be a numeric string
	{
		Log.w(TAG, "ERROR: app_id '" + appId + "' must be a numeric value");
		// Called directly rather than through notifyListener(), so setup() must have supplied a
		// listener. mConnecting and the failure reason are left untouched.
		mListener.onSignInFailed();
	}
	else
	{
	    debugLog("beginUserInitiatedSignIn: resetting attempt count.");
	    // An explicit sign-in always clears the stored cancellation count.
	    resetSignInCancellations();
	
		if (isSignedIn()) {
			logWarn("beginUserInitiatedSignIn() called when already connected. "
		        + "Calling listener directly to notify of success.");
		    notifyListener(true);
			return;
		} else if (mConnecting) {
			logWarn("beginUserInitiatedSignIn() called when already connecting. "
		        + "Be patient! You can only call this method after you get an "
		        + "onSignInSucceeded() or onSignInFailed() callback. "
		        + "Suggestion: disable the sign-in button on startup and also when "
		        + "it's clicked, and re-enable when you get the callback.");
			return;
		} else {
			// mark this sign-in as user-initiated
			debugLog("Starting USER-INITIATED sign-in flow.");
            mUserInitiatedSignIn = true;            

			debugLog("beginUserInitiatedSignIn: starting new sign-in flow.");
			// Set before connect(), which sets it again unless an account is already signed in.
			mConnecting = true;
			connect();
			tryStartSignInIntent(mGoogleSignInClient);
		}
	}
  }

  /**
   * Only marks the helper as connecting. When an account is already signed in it returns and
   * leaves the flag as it was.
   */
  void connect() {
    if (isSignedIn()) {
      debugLog("Already connected.");
      return;
    }

    debugLog("Starting connection.");
    mConnecting = true;
  }

  public GoogleSignInClient createSignInClient(GoogleSignInOptions gso) {
        // Replaces any client stored earlier.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
        return mGoogleSignInClient;
  }

  public GoogleSignInOptions createSignInOptions() {
        // Its scopes are what signInSilently() and signInSilentlyWithIntent() check the cached
        // account against.
        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        return mGoogleSignInOptions;
  }

  void debugLog(String message) {
    if (mDebugLog)
      Log.d(TAG, "GameHelper: " + message);
  }

  /**
   * Logs a disconnect request. It is safe to call this method if you are not
   * currently connected.
   */
  public void disconnect() {
    if (isSignedIn()) {
      debugLog("Disconnecting client.");
    } else {
      Log.w(TAG,
          "disconnect() called when client was already disconnected.");
    }
  }

  /**
   * Enables or disables debug logging.
   */
  public void enableDebugLog(boolean enabled) {
    mDebugLog = enabled;
    if (enabled) {
      debugLog("Debug log enabled.");
    }
  }
    
  // Load/Save  
    
  final private String GAMEHELPER_SHARED_PREFS = "GAMEHELPER_SHARED_PREFS";
  final private String KEY_SIGN_IN_CANCELLATIONS = "KEY_SIGN_IN_CANCELLATIONS";  
    
  /**
   * Stored in private preferences, so the count survives restarts. Returns 0 when nothing has been
   * written.
   */
  int getSignInCancellations() {
    SharedPreferences sp = mAppContext.getSharedPreferences(
    	GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE);
    return sp.getInt(KEY_SIGN_IN_CANCELLATIONS, 0);
  }

  /**
   * Returns an object that represents the sign-in error that happened during
   * the previous sign-in operation, if any. Returns null if there was no
   * sign-in error.
   */
  public SignInFailureReason getSignInError() {
    return mSignInFailureReason;
  }

  /**
   * The reason must be stored before showFailureDialog(), which reads it. mConnecting is cleared
   * before the listener runs, so the listener can start a new sign-in.
   */
  void giveUp(SignInFailureReason reason) {
    disconnect();
    mSignInFailureReason = reason;
    int activityResponse = reason.mActivityResultCode;

    if (activityResponse == 10004) {
      // print debug info for the developer
      GameHelperUtils.printMisconfiguredDebugInfo(mAppContext);
    }
    showFailureDialog();
    mConnecting = false;
    notifyListener(false);
  }

  /**
   * Returns whether a sign-in error was recorded or the app_id value was
   * found to be invalid.
   */
  public boolean hasSignInError() {
    return mSignInFailureReason != null || mAppIdValError;
  }

  /**
   * Example: with 2 stored, this writes 3 and returns 3. commit() writes synchronously before
   * returning.
   */
  int incrementSignInCancellations() {
    int cancellations = getSignInCancellations();
    SharedPreferences.Editor editor = mAppContext.getSharedPreferences(
    	GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE).edit();
    editor.putInt(KEY_SIGN_IN_CANCELLATIONS, cancellations + 1);
    editor.commit();
    return cancellations + 1;
  }

  public boolean isConnecting() {
    return mConnecting;
  }

  /**
   * Returns whether or not there is a user signed in already.
   *
   * @return true if a user is signed in, false otherwise
   */
  public boolean isSignedIn() {
      // True whenever the device has a cached account, even one lacking the games scopes. False
      // without a context.
      return mAppContext != null ? (GoogleSignIn.getLastSignedInAccount(mAppContext) != null) : false;
  }

  void logError(String message) {
    Log.e(TAG, "*** GameHelper ERROR: " + message);
  }

  void logWarn(String message) {
    Log.w(TAG, "!!! GameHelper WARNING: " + message);
  }

  /**
   * Creates a simple dialog with a message and an "OK" button.
   *
   * @param message
   *            The message to display on the dialog.
   * @return The dialog.
   */
  public Dialog makeSimpleDialog(String message) {
    if (mActivity == null) {
      logError("*** makeSimpleDialog failed: no current Activity!");
      return null;
    }
    return makeSimpleDialog(mActivity, message);
  }

  /**
   * Creates a simple dialog with a title, a message and an "OK" button.
   *
   * @param title
   *            The title to display on the dialog.
   * @param message
   *            The message to display on the dialog.
   * @return The dialog.
   */
  public Dialog makeSimpleDialog(String title, String message) {
    if (mActivity == null) {
      logError("*** makeSimpleDialog failed: no current Activity!");
      return null;
    }
    return makeSimpleDialog(mActivity, title, message);
  }

  /**
   * Success passes mUserDataJson and failure passes nothing. Does nothing when no listener is set.
   */
  void notifyListener(boolean success) {
    debugLog("Notifying LISTENER of sign-in "
        + (success ? "SUCCESS" : mSignInFailureReason != null ? "FAILURE (error)"
            : "FAILURE (no error)"));
    if (mListener != null) {
      if (success)  mListener.onSignInSucceeded(mUserDataJson);
      else  mListener.onSignInFailed();
    }
  }

  void notifyListenerOfSignOut() {
    debugLog("Notifying LISTENER of sign-out");
    if (mListener != null)
      mListener.onSignOut();
  }

  /**
   * Handle Activity.onActivityResult. It's important to connect this
   * with the corresponding Activity method of the same name.
   */
  public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    debugLog("onActivityResult: req=" + requestCode + ", resp=" + GameHelperUtils.activityResponseCodeToString(responseCode));
    // The debug line can be turned off, while this info line is always written.
    Log.i(TAG, "onActivityResult: req=" + requestCode + ", resp=" + GameHelperUtils.activityResponseCodeToString(responseCode));
    // The sign-out branch runs only for RC_UNUSED with response 10001 while still signed in.
    // Otherwise control falls through and the request is ignored.
    if (responseCode == 10001
    		&& requestCode == RC_UNUSED) {
      debugLog("onActivityResult: external signout?");
      if (isSignedIn()) {
        debugLog("onActivityResult: signOut detected.");
        notifyListenerOfSignOut();
        return;
      }
    }
    if (requestCode == RC_SIGN_IN) {
        
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

        // On success the player is loaded, which may relaunch the intent if that load fails. On
        // failure the status code is stored with NO_ACTIVITY_RESULT_CODE, and no dialog is shown
        // here.
        if (result.isSuccess()) {
          mGoogleSignInAccount = result.getSignInAccount();
          retrieveUserPlayGamesInformationWithIntent(mGoogleSignInAccount);
          ShowGamesWelcomePopup(mGoogleSignInAccount);
        }
        else {
          logError(result.getStatus().getStatusMessage());
          mSignInFailureReason = new SignInFailureReason(result.getStatus().getStatusCode());
          notifyListener(false);
        }        
    }
    else {
        debugLog("onActivityResult: request code not meant for us. Ignoring.");
    }         
  }  

  /**
   * Rebinds to the new Activity before assertConfigured(), so the fields change even when it
   * throws.
   */
  public void onStart(Activity act) {
      
      mActivity = act;
      mAppContext = act.getApplicationContext();
      
      debugLog("onStart");
      assertConfigured("onStart");
  }

  /**
   * Handle Activity.onStop(). <b>YOU MUST CALL THIS from your onStop().</b>
   */
  public void onStop() {
    debugLog("onStop");
    assertConfigured("onStop");
    mConnecting = false;
    // After this, popups, sign-in intents and dialogs need onStart() to supply an Activity again.
    mActivity = null;
  }  

  void resetSignInCancellations() {
    SharedPreferences.Editor editor = mAppContext.getSharedPreferences(
    	GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE).edit();
    editor.putInt(KEY_SIGN_IN_CANCELLATIONS, 0);
    editor.commit();
  }

  /**
   * @param maxAttempts
   *            The maximum number of automatic sign in attempts.
   */
  public void setMaxAutoSignInAttempts(int maxAttempts) {
    mMaxAutoSignInAttempts = maxAttempts;
  }

  /**
   * Sets whether to show error dialogs or not.
   *
   * @param show
   *            Whether or not to show dialogs on errors.
   */
  public void setShowErrorDialogs(boolean show) {
    mShowErrorDialogs = show;
  }

  /**
   * MUST call this from your onCreate().
   * @param listener The listener to be notified of sign-in and sign-out results.
   */
  public void setup(GameHelperListener listener) {
    // A second call throws, leaving the existing listener and clients untouched.
    if (mSetupDone) {
      String error = "GameHelper: you cannot call GameHelper.setup() more than once!";
      logError(error);
      throw new IllegalStateException(error);
    }
    mListener = listener;
    debugLog("Setup: requested clients: " + mRequestedClients);

    // Options come first because the client is built from them. Options or a client created before
    // setup() are kept.
    if (mGoogleSignInOptions == null) {
        createSignInOptions();

    }

    if (mGoogleSignInClient == null) {
        createSignInClient(mGoogleSignInOptions);
    }

    mSetupDone = true;
  }

  /**
   * Shows an error dialog that's appropriate for the failure in question. It
   * can be called directly if you wish to show an error dialog at a time
   * that's known to be appropriate based on application logic.
   */
  public void showFailureDialog() {
    // Does nothing when no reason is recorded. With mShowErrorDialogs false it only logs.
    if (mSignInFailureReason != null) {
      int errorCode = mSignInFailureReason.getServiceErrorCode();
      int actResp = mSignInFailureReason.getActivityResultCode();
      if (mShowErrorDialogs) {
        showFailureDialog(mActivity, actResp, errorCode);
      } else {
        debugLog("Not showing error dialog because mShowErrorDialogs==false. "
            + "Error was: " + mSignInFailureReason);
      }
    }
  }
    
  // Try to sign in without intent (pop ups)
  public void signInSilently() {
	  debugLog("signInSilently");
	  assertConfigured("signInSilently");
	  
	  final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mAppContext);

	  // A cached account that already holds every requested scope skips silentSignIn(). With no
	  // cached account this check fails.
	  if (GoogleSignIn.hasPermissions(account, mGoogleSignInOptions.getScopeArray())) {
	  	
		  Log.d(TAG, "signInSilently: success, user already signed in before.");
		  mGoogleSignInAccount = account;
		  retrieveUserPlayGamesInformation(mGoogleSignInAccount);
		  ShowGamesWelcomePopup(mGoogleSignInAccount);
	  }
	  else 
		  
	  {
		  // Failure here is reported to the listener without any UI.
		  Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
		  task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
			  @Override
			  public void onComplete(Task<GoogleSignInAccount> task) {
				  if (task.isSuccessful()) {
					  Log.d(TAG, "signInSilently: success");
					  mGoogleSignInAccount = task.getResult();
					  retrieveUserPlayGamesInformation(mGoogleSignInAccount);
					  ShowGamesWelcomePopup(mGoogleSignInAccount);
				  } else {
					  
					  Log.d(TAG, "signInSilently: failure", task.getException());
					  SetDefaultAutomaticSignInFailure();
					  notifyListener(false);					  
				  }
			  }
		  });
	  }
  }
  
  // Try to sign in with intent for smoother experience
  public void signInSilentlyWithIntent() {
	  debugLog("signInSilentlyWithIntent");
	  assertConfigured("signInSilentlyWithIntent");
	  
	  final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mAppContext);

	  if (GoogleSignIn.hasPermissions(account, mGoogleSignInOptions.getScopeArray())) {
	  	
		  Log.d(TAG, "signInSilentlyWithIntent: success, user already signed in before.");
		  mGoogleSignInAccount = account;
		  retrieveUserPlayGamesInformationWithIntent(mGoogleSignInAccount);
		  ShowGamesWelcomePopup(mGoogleSignInAccount);
	  }
	  else {
		  // Failure here opens the interactive sign-in instead of reporting failure.
		  Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
		  task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
			  @Override
			  public void onComplete(Task<GoogleSignInAccount> task) {
				  if (task.isSuccessful()) {
					  Log.d(TAG, "signInSilentlyWithIntent: success");
					  mGoogleSignInAccount = task.getResult();
					  retrieveUserPlayGamesInformationWithIntent(mGoogleSignInAccount);
					  ShowGamesWelcomePopup(mGoogleSignInAccount);
				  } else {
					  Log.d(TAG, "signInSilentlyWithIntent: failure", task.getException());					  
					  // user ventured so far, he should see sign in intent
					  tryStartSignInIntent(mGoogleSignInClient);
				  }
			  }
		  });
	  }
  }

  /**
   * Sign out. Call this when the user wishes to sign out of the game. After the
   * sign out completes, the listener's onSignOut() callback will be called.
   */
  public void signOut() {
    // Still notifies, so the caller's UI can update even when nobody was signed in.
    if (!isSignedIn()) {
      debugLog("signOut: was already disconnected, ignoring.");
      notifyListenerOfSignOut();
      return;
    }

    debugLog("Disconnecting client.");
    // Cleared before the asynchronous sign-out. The listener hears onSignOut() only when the task
    // completes.
    mConnecting = false;
    mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,
            new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                	notifyListenerOfSignOut();
                	debugLog("signOut: complete.");
                }
            });
  }

  void succeedSignIn() {
    debugLog("succeedSignIn");
    // Clears the failure reason and flags before notifying, so the listener sees a clean state.
    mSignInFailureReason = null;
    mUserInitiatedSignIn = false;
    mConnecting = false;
    notifyListener(true);
  }

  /**
   * Listener for sign-in success or failure events.
   */
  public interface GameHelperListener {
    /**
     * Called when sign-in fails. As a result, a "Sign-In" button can be
     * shown to the user; when that button is clicked, call
     * GameHelper.beginUserInitiatedSignIn().
     */
    void onSignInFailed();

    /**
     * Called when sign-in succeeds.
     */
    void onSignInSucceeded(String dataJson);
	
    void onSignOut();
  }

  /**
   * Represents the reason why sign-in failed. It contains a GMS API service
   * error code and/or an Activity result code.
   */
  public static class SignInFailureReason {
    /**
     * Marks a failure with no Activity result. toString() then omits that field.
     */
    public static final int NO_ACTIVITY_RESULT_CODE = -100;

    int mServiceErrorCode = 0;
    int mActivityResultCode = NO_ACTIVITY_RESULT_CODE;

    public SignInFailureReason(int serviceErrorCode) {
      this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
    }

    public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
      mServiceErrorCode = serviceErrorCode;
      mActivityResultCode = activityResultCode;
    }

    /**
     * Returns the Activity result code corresponding to this failure.
     */
    public int getActivityResultCode() {
      return mActivityResultCode;
    }

    /**
     * Returns the GMS core service error code corresponding to this failure.
     */
    public int getServiceErrorCode() {
      return mServiceErrorCode;
    }

    @Override
    public String toString() {
      return "SignInFailureReason(serviceErrorCode:"
          + GameHelperUtils.errorCodeToString(mServiceErrorCode)
          + ((mActivityResultCode == NO_ACTIVITY_RESULT_CODE) ? ")"
              : (",activityResultCode:"
                  + GameHelperUtils
                      .activityResponseCodeToString(mActivityResultCode) + ")"));
    }
  }
}
