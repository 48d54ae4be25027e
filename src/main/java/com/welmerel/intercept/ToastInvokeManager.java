/*
 * Rewrites or hides the text of this app's own toasts using replacement rules read from an asset
 * file. init loads the rules into the map, then swaps Toast's static service field for a dynamic
 * proxy of the notification manager interface. The proxy catches enqueueToast calls, finds the
 * Toast$TN argument and edits its pending view before passing every call on to the real service.
 * The single instance from SingleHolder holds the rules and the init flag.
 */
package com.welmerel.intercept;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ToastInvokeManager {


    private static final String TAG = "ToastInvokeManager";
    /** 是否已初始化 */
    private boolean mInit = false;
    /**
     * Keeps rules in file order, and modifyNextView applies the first key that matches. A repeated
     * key takes the later line's value but keeps the earlier line's place.
     */
    private Map<String, String> mReplaceContentMap = new LinkedHashMap<>();

    private ToastInvokeManager() {

    }

    public static void init(Application app) {
        SingleHolder.sInstance.initInternal(app);

    }

    @SuppressLint("PrivateApi")
    private void initInternal(Application app) {
        // mInit is set even when installing the proxy fails, so a failed install is not retried on
        // later calls.
        if (mInit) {
            return;
        }
        final Context context = app.getApplicationContext();
        //加载文档内容
        loadReplaceContent(context);
        Class<?> mToastClass = Toast.class;
        try {
            Field mServiceField = mToastClass.getDeclaredField("sService");
            mServiceField.setAccessible(true);
            //获取INotificationManager类
            Class<?> iNotificationClass = Class.forName("android.app.INotificationManager");
            Method getServiceMethod = mToastClass.getDeclaredMethod("getService");
            getServiceMethod.setAccessible(true);
            // getService is static, hence the null receiver; the real manager it returns is
            // captured so the proxy can forward to it.
            final Object iNotificationManager = getServiceMethod.invoke(null);
            // The proxy implements only INotificationManager, and every method it receives ends up
            // on the real manager.
            Object iNotificationProxy = Proxy.newProxyInstance(Thread.class.getClassLoader(), new Class<?>[]{iNotificationClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String methodName = method.getName();
                    //过滤 enqueueToast() 方法
                    if (methodName.equals("enqueueToast")) {
                        //Toast$TN 在 enqueueToast() 方法的下标
                        int index = -1;
                        // The loop takes the first argument whose class is Toast$TN; if there is
                        // none, the call is forwarded unchanged.
                        for (int i = 0; i < args.length; i++) {
                            if (args[i].getClass().getName().equals("android.widget.Toast$TN")) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            //修改 Toast$TN 的 mNextView 成员
                            modifyNextView(args[index]);
                        }
                    }
                    // By the time of forwarding the TN view has already been edited, so the real
                    // service shows the toast with the new text or hidden.
                    return method.invoke(iNotificationManager, args);
                }
            });
            // Because sService is static, every Toast shown in this process afterwards goes
            // through the proxy.
            mServiceField.set(null, iNotificationProxy);
        } catch (Exception e) {
            Log.i(TAG, "toast proxy init error " + e);
        }
        mInit = true;
    }


    private void loadReplaceContent(final Context context) {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // If the asset is missing, the exception is logged and the map stays empty, so
            // modifyNextView returns at once for every toast.
            InputStream inputStream = context.getAssets().open("toast-content-replace.txt");
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String lineText;
            while ((lineText = bufferedReader.readLine()) != null) {
                Log.i(TAG, "read line " + lineText);
                // Each line is "original<-<replacement", for example "Saved<-<Done" turns any
                // toast containing "Saved" into "Done". A line without "<-<" maps to "", which
                // hides matching toasts. A blank line is skipped: its key "" would match every
                // toast text.
                String[] splitList = lineText.split("<-<");
                if (splitList != null && splitList.length > 0 && !lineText.trim().isEmpty()) {
                    String originC = splitList[0].trim();
                    // split drops trailing empty parts, so "Saved<-<" gives one part and maps to
                    // "". In "Saved<-<Done<-<x" only "Done" is used and the rest is ignored.
                    mReplaceContentMap.put(originC, 1 == splitList.length ? "" : splitList[1].trim());
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "loadReplaceContent error " + e);
        } finally {
            // Errors while closing are swallowed, so a failed close never hides rules that have
            // already been loaded.
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
            }
        }
    }


    private void modifyNextView(Object obj) {
        // With no rules there is nothing to match, so no reflection is done at all.
        if (null == obj || mReplaceContentMap.keySet().isEmpty()) {
            return;
        }
        try {
            Class<?> tnClass = Class.forName(Toast.class.getName() + "$TN");
            Field mNextViewField = tnClass.getDeclaredField("mNextView");
            mNextViewField.setAccessible(true);
            Object mWrapperNextView = mNextViewField.get(obj);
            ViewGroup mNextView = null;
            Log.i(TAG, "mWrapperNextView class " + mWrapperNextView.getClass());
            // The field may hold the view itself or a WeakReference to it, and both forms are
            // unwrapped. A value that is not a ViewGroup throws here and is caught below, leaving
            // the toast as it was.
            if (mWrapperNextView instanceof WeakReference) {
                mNextView = (ViewGroup) ((WeakReference) mWrapperNextView).get();
            } else {
                mNextView = (ViewGroup) mWrapperNextView;
            }
            if (null != mNextView && mNextView.getChildCount() > 0) {
               int mChildCount = mNextView.getChildCount();
               // Only direct children are checked, and the break at the end stops after the first
               // TextView, whether or not any rule matched it.
               for(int i =0;i<mChildCount;i++){
                   if(mNextView.getChildAt(i) instanceof TextView){
                       TextView mTextView = (TextView) mNextView.getChildAt(i);
                       String mShowContent =  mTextView.getText().toString().trim();
                       Iterator<String> iterator = mReplaceContentMap.keySet().iterator();
                       while (iterator.hasNext()){
                           String originC = iterator.next();
                           // Matching checks whether the text contains the key. For example, the
                           // trimmed text "File Saved" matches the key "Saved" and becomes "Done".
                           // An empty value hides the whole toast view instead of clearing its
                           // text.
                           if(mShowContent.contains(originC)){
                               String targetC = mReplaceContentMap.get(originC);
                               if(null == targetC || targetC.length() == 0){
                                   mNextView.setVisibility(View.INVISIBLE);
                               }else{
                                   mNextView.setVisibility(View.VISIBLE);
                                   // 这里可以设置修改后的内容
                                   mTextView.setText(targetC);
                               }
                               break;
                           }
                       }
                       break;
                   }
               }
            }
        } catch (Exception e) {
            Log.e(TAG, "e = " + e.getMessage());
        }
    }


    private static class SingleHolder {

        /**
         * The holder class is initialised on first use, so the JVM creates this instance once,
         * when init first touches it.
         */
        private static ToastInvokeManager sInstance = new ToastInvokeManager();

    }


}
