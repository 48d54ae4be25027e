/*
 * Checks NativeSharing's text and image sharing and its launchIntent. Sharing starts a chooser
 * titled by the first argument, wrapping an ACTION_SEND intent, and launchIntent starts intents on
 * the main looper. JUnit makes a new instance per test, so each test builds and sets up its own
 * LoaderActivity. Started activities are read back from its shadow after idling.
 */
package jam.nativesharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeSharingTest
{
    private final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class).setup();
    private final Activity activity = app.get();

    /**
     * Idles the main looper because the share starts its chooser there. It then unwraps the inner
     * send intent, checks its MIME type and returns it.
     */
    private Intent shared(String type)
    {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("T", chooser.getStringExtra(Intent.EXTRA_TITLE));
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    @Test
    public void sharesText()
    {
        NativeSharing.NativeShareTxt("T", "Hi", "https://u");
        Intent send = shared("text/plain");
        // Text and link are joined by a newline, and the HTML extra puts "<br/>" between them on
        // its own line.
        assertEquals("Hi\nhttps://u", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hi\n<br/>\nhttps://u", send.getStringExtra(Intent.EXTRA_HTML_TEXT));

        NativeSharing.NativeShareTxt("T", "", "https://u");
        send = shared("text/plain");
        // Empty text leaves just the link in both extras, with no separator.
        assertEquals("https://u", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://u", send.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    @Test
    public void sharesImageCopiedIntoCache() throws Exception
    {
        final File src = new File(activity.getFilesDir(), "shots/a.png");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), new byte[] {1, 2, 3});

        // A relative path is resolved against the files directory.
        NativeSharing.NativeShareImg("T", "look", "shots/a.png");
        final Intent send = shared("image/png");
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file is exposed through the fileprovider URI, which is repeated in ClipData, and the
        // receiver is granted read permission.
        assertEquals("com.calnonia.codenamesdigital.nativesharing.fileprovider", uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared bytes come from a copy under cache/native_sharing, named by the URI's last
        // segment.
        final File copy = new File(activity.getCacheDir(), "native_sharing/" + uri.getLastPathSegment());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        final File plain = new File(activity.getFilesDir(), "plain");
        assertTrue(src.renameTo(plain));
        NativeSharing.NativeShareImg("T", "look", plain.getAbsolutePath());
        shared("image/*");

        // A missing file starts nothing.
        NativeSharing.NativeShareImg("T", "look", "shots/missing.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchesOnMainThreadOrToastsOrNothing()
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Nothing starts until the main looper runs.
        NativeSharing.launchIntent(intent);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());

        // With activity checks on, the view intent resolves to nothing, so launching shows a toast
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        NativeSharing.launchIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No application to share with", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).checkActivities(false);
        // After the activity is destroyed, launching starts nothing and does not throw.
        app.pause().stop().destroy();
        NativeSharing.launchIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
