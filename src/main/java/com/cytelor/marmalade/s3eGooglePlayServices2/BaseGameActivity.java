/*
 * Links a game activity to a GameHelper and sends almost every helper call to the UI thread of
 * LoaderAPI.getActivity(). Lifecycle callbacks and sign-in and sign-out actions post a Runnable
 * and return at once. The status queries wrap the helper call in a FutureTask, post it, and then
 * block on get() until it has run. The helper is created lazily, by getGameHelper or by the
 * onCreate Runnable, using mRequestedClients and mDebugLog. Calls that use mHelper need it to
 * exist before their Runnable runs.
 */
package com.cytelor.marmalade.s3eGooglePlayServices2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivitySlave;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class BaseGameActivity extends LoaderActivitySlave implements GameHelper.GameHelperListener
{
    private static final String TAG = "BaseGameActivity";

    /**
     * These re-export GameHelper's client flags so subclasses can pass them to the constructor or
     * setRequestedClients.
     */
    public static final int CLIENT_GAMES = GameHelper.CLIENT_GAMES;
    public static final int CLIENT_ALL = GameHelper.CLIENT_ALL;

    /**
     * Lazily created. Every posted Runnable except enableDebugLog's dereferences it without a null
     * check.
     */
    protected GameHelper mHelper;  
    /**
     * Read only when getGameHelper first builds the helper. Changing it later does not affect an
     * existing helper.
     */
    protected int mRequestedClients = CLIENT_GAMES;
    /**
     * Default applied to the helper when it is built; enableDebugLog also pushes updates into an
     * existing helper.
     */
    protected boolean mDebugLog = true;

    protected BaseGameActivity()
    { 
        super();
    }

    protected BaseGameActivity(int requestedClients)
    {
        super();
        // Only stores the flags. The helper is not built until getGameHelper or onCreate runs.
        setRequestedClients(requestedClients);
    }

    // Begins the user-initiated sign-in flow on the UI thread.
    protected void beginUserInitiatedSignIn()
    { 
        // Start the sign-in flow:
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                Log.i("BasicGameActivity", "beginUserInitiatedSignIn: " + mHelper);  
                mHelper.beginUserInitiatedSignIn();
            }
        });
    }

    protected void enableDebugLog(final boolean enabled)
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {            
                // The flag is stored even when no helper exists yet, so a later getGameHelper
                // still applies it.
                mDebugLog = enabled;
                if(mHelper != null)
                {
                    mHelper.enableDebugLog(enabled);   
                }
            }
        });
    }

    @Deprecated
    protected void enableDebugLog(final boolean enabled, final String tag)
    { 
        Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
        // The tag argument is ignored.
        enableDebugLog(enabled); 
    }

    public GameHelper getGameHelper()
    { 
        // This check runs on the caller's thread, not the UI thread, unlike most methods here.
        if (mHelper == null)
        {
            mHelper = new GameHelper(LoaderAPI.getActivity(), mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }

    protected GameHelper.SignInFailureReason getSignInError()
    { 
        // FutureTask is both a Runnable for runOnUiThread and a Future, so the caller can block
        // for the result. If the caller is already on the UI thread, runOnUiThread runs it
        // immediately, so get() does not wait forever.
        FutureTask<GameHelper.SignInFailureReason > task =
                new FutureTask<GameHelper.SignInFailureReason >(
                         new Callable<GameHelper.SignInFailureReason > ()
                        {
                            @Override
                            public GameHelper.SignInFailureReason  call()
                                                                                  throws Exception
                            {
                                return mHelper.getSignInError();
                            }
                        });

        LoaderAPI.getActivity().runOnUiThread(task);
        GameHelper.SignInFailureReason result = null;
        try
        {
            result = task.get();
        }
        catch (Exception ex)
        {
            // Failures are logged with their cause, and the method then returns null.
            Log.e("Error", "Call has thrown an exception", ex.getCause());
        }
        return result;
    }

    protected boolean hasSignInError()
    { 
        FutureTask<Boolean> task =
                new FutureTask<Boolean>(
                         new Callable<Boolean>()
                        {
                            @Override
                            public Boolean call()
                                                                                  throws Exception
                            {
                                return mHelper.hasSignInError();
                            }
                        });            

        LoaderAPI.getActivity().runOnUiThread(task);
        // Returned unchanged if the task throws or the wait is interrupted.
        boolean result = false;
        try
        {
            result = task.get();
        }
        catch (Exception ex)
        {
            Log.e("Error", "Call has thrown an exception", ex.getCause());
        }
        return result;
    }

    protected boolean isSignedIn()
    { 
        FutureTask<Boolean> task =
                new FutureTask<Boolean>(
                         new Callable<Boolean>()
                        {
                            @Override
                            public Boolean call() throws Exception
                            {
                                return mHelper.isSignedIn();
                            }
                        });

        LoaderAPI.getActivity().runOnUiThread(task);
        boolean result = false;
        try
        {
            result = task.get();
        }
        catch (Exception ex)
        {
            Log.e("Error", "Call has thrown an exception", ex.getCause());
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int request, final int response, final Intent data)
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                // The superclass handles the result first, then the helper sees the same request
                // and response codes.
                BaseGameActivity.super.onActivityResult(request, response, data);
                mHelper.onActivityResult(request, response, data);
            }
        });
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState)
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                Log.i("BasicGameActivity", "onCreate");  
                BaseGameActivity.super.onCreate(savedInstanceState);
                // Makes sure a helper exists before setup, so the later onStart, onStop and result
                // Runnables find it when onCreate's Runnable has run first.
                if (mHelper == null)
                {
                    getGameHelper();
                }
                mHelper.setup(BaseGameActivity.this);
            }
        });
    }

    @Override
    protected void onStart()
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                BaseGameActivity.super.onStart();
                // The helper receives the loader's activity, not this object.
                mHelper.onStart(LoaderAPI.getActivity());
            }
        });
    }

    @Override
    protected void onStop()
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                BaseGameActivity.super.onStop();
                mHelper.onStop();
            }
        });
    }

    /**
     * Has an effect only before the helper is first created.
     */
    protected void setRequestedClients(int requestedClients)
    { 
        mRequestedClients = requestedClients;
    }

    protected void showAlert(final String m)
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                // The dialog is built and shown on the UI thread, as Android needs for dialogs.
                mHelper.makeSimpleDialog(m).show();
            }
        });
    }

    protected void showAlert(final String t, final String m)
    { 
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                mHelper.makeSimpleDialog(t, m).show();
            }
        });
    }

    protected void signInSilently()
    {    
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                // Start the sign-in flow:
                Log.i("BasicGameActivity", "signInSilently: " + mHelper);
                // Returns before sign-in starts; any outcome reaches the code only through the
                // GameHelperListener callbacks.
                mHelper.signInSilently();
            }
        });
    }
    
    
    protected void signInSilentlyWithIntent()
    {    
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                // Start the sign-in flow:
                Log.i("BasicGameActivity", "signInSilentlyWithIntent: " + mHelper);
                mHelper.signInSilentlyWithIntent();
            }
        });
    }

    protected void signOut()
    {
        LoaderAPI.getActivity().runOnUiThread(new Runnable(){
            public void run()
            {
                // Start the sign-out flow:
                Log.i("BasicGameActivity", "signOut: " + mHelper);
                mHelper.signOut();
            }
        });
    }
}
