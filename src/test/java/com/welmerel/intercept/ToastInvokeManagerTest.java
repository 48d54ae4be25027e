package com.welmerel.intercept;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ToastInvokeManagerTest
{
    private LoaderActivity app;

    @Test
    public void rulesLoadOnceAndRewriteToastViews() throws Exception
    {
        app = Robolectric.buildActivity(LoaderActivity.class).create().get();
        ToastInvokeManager.init(app.getApplication());
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ToastInvokeManager");
        assertEquals(2, logs.size());
        assertEquals("read line No application to share with<-<No app to share with", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("toast proxy init error"));

        assertShown("No app to share with", View.VISIBLE, "No application to share with");
        assertShown("Saving...", View.VISIBLE, "Saving...");

        final Field rules = ToastInvokeManager.class.getDeclaredField("mReplaceContentMap");
        rules.setAccessible(true);
        ((Map<String, String>) rules.get(manager())).put("Saving", "");
        assertShown("Saving...", View.INVISIBLE, "Saving...");
    }

    private static Object manager() throws Exception
    {
        final Field f = Class.forName("com.welmerel.intercept.ToastInvokeManager$SingleHolder").getDeclaredField("sInstance");
        f.setAccessible(true);
        return f.get(null);
    }

    private void assertShown(String text, int visibility, String shown) throws Exception
    {
        final FrameLayout view = new FrameLayout(app);
        final TextView textView = new TextView(app);
        textView.setText(shown);
        view.addView(textView);
        final Toast toast = new Toast(app);
        final Object tn = toast.getTn();
        final Field next = tn.getClass().getDeclaredField("mNextView");
        next.setAccessible(true);
        next.set(tn, view);
        final Method modify = ToastInvokeManager.class.getDeclaredMethod("modifyMethod", Object.class);
        modify.setAccessible(true);
        modify.invoke(manager(), tn);
        assertEquals(text, textView.getText().toString());
        assertEquals(visibility, view.getVisibility());
    }
}
