/*
 * Checks how the toast interceptor rewrites or hides a toast view by matching its text against a
 * rule map. The test starts LoaderActivity, initialises the manager on its application and reads
 * the manager's log. It then drives the private modifyNextView on toast views it builds itself, in
 * three stages: with the rules read at init, with one rule injected into mReplaceContentMap, and
 * after re-running loadReplaceContent against a rule file packed into a temporary APK. The
 * singleton is reached through its holder class, so every stage acts on the same instance.
 */
package com.welmerel.intercept;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        // A rule line is the shown text, then "<-<", then the replacement; the first assertShown
        // call below shows "No application to share with" rewritten to "No app to share with".
        assertEquals("read line No application to share with<-<No app to share with", logs.get(0).msg);
        // Only the prefix of the init error message is checked.
        assertTrue(logs.get(1).msg.startsWith("toast proxy init error"));

        assertShown("No app to share with", View.VISIBLE, "No application to share with");
        assertShown("Saving...", View.VISIBLE, "Saving...");

        // With an empty replacement, the key "Saving" matches the text "Saving...". The text is
        // left as it is, and the toast root becomes INVISIBLE instead.
        final Field rules = ToastInvokeManager.class.getDeclaredField("mReplaceContentMap");
        rules.setAccessible(true);
        ((Map<String, String>) rules.get(manager())).put("Saving", "");
        assertShown("Saving...", View.INVISIBLE, "Saving...");

        // A rule file with a blank line, as an editor leaves at the end.
        final File apk = File.createTempFile("rules", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/toast-content-replace.txt"));
            zip.write("Level up<-<New level\n\n".getBytes(StandardCharsets.UTF_8));
        }
        // A new AssetManager is pointed at the zip through addAssetPath, called by reflection, so
        // it serves the rule file under assets/.
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        final Method load = ToastInvokeManager.class.getDeclaredMethod("loadReplaceContent", Context.class);
        load.setAccessible(true);
        // The wrapper passes everything through to the activity except getAssets, so
        // loadReplaceContent reads the temporary rules.
        load.invoke(manager(), new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        // The whole text "Level up!" becomes "New level", and the trailing blank line makes
        // loading fail in no way that invoke would throw.
        assertShown("New level", View.VISIBLE, "Level up!");
        // Text that matches no rule keeps both its content and its visibility.
        assertShown("Well played", View.VISIBLE, "Well played");
    }

    private static Object manager() throws Exception
    {
        // The singleton lives in the static sInstance field of the nested SingleHolder class, so
        // it is read with a null receiver.
        final Field f = Class.forName("com.welmerel.intercept.ToastInvokeManager$SingleHolder").getDeclaredField("sInstance");
        f.setAccessible(true);
        return f.get(null);
    }

    private void assertShown(String text, int visibility, String shown) throws Exception
    {
        // The TextView sits inside a FrameLayout root, which becomes the toast's pending mNextView
        // on its TN object, the object that modifyNextView receives. The text is checked on the
        // child and the visibility on the root.
        final FrameLayout view = new FrameLayout(app);
        final TextView textView = new TextView(app);
        textView.setText(shown);
        view.addView(textView);
        final Toast toast = new Toast(app);
        final Object tn = toast.getTn();
        final Field next = tn.getClass().getDeclaredField("mNextView");
        next.setAccessible(true);
        next.set(tn, view);
        final Method modify = ToastInvokeManager.class.getDeclaredMethod("modifyNextView", Object.class);
        modify.setAccessible(true);
        modify.invoke(manager(), tn);
        assertEquals(text, textView.getText().toString());
        assertEquals(visibility, view.getVisibility());
    }
}
