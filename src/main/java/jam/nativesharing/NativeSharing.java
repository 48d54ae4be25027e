/*
 * Shares an image or text through the system chooser. NativeShareImg copies a file from app
 * storage into a cache subfolder, exposes the copy as a content URI, and builds a send intent that
 * grants read access. NativeShareTxt builds plain and HTML text from a message and an optional
 * URL. Both hand the chooser to launchIntent, which starts it on the main thread and shows a toast
 * when no app can handle it.
 */
package jam.nativesharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cytelor.marmalade.LoaderAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@SuppressWarnings("unused") public final class NativeSharing
{
    public static void NativeShareImg(final String title, final String text, final String imgInternalFilePath) {
        Activity activity = LoaderAPI.getActivity();
        if (activity == null) {
            Log.e("NativeSharing", "Can't share image, LoaderAPI.getActivity is null");
            return;
        }

        File internalFilePath = new File(imgInternalFilePath);
        // Relative paths resolve against the app's files directory, e.g. "shots/a.png" becomes
        // filesDir/shots/a.png.
        if (!internalFilePath.isAbsolute()) {
            // get full path
            internalFilePath = new File(activity.getFilesDir(), imgInternalFilePath);
        }
        Log.d("NativeSharing", "NativeShareImg path: " + internalFilePath);

        String extensionWithDot = null;
        final int dotPos = imgInternalFilePath.lastIndexOf('.');
        // The dot must follow the last slash and not be the final character. For example,
        // "a/b.png" yields ".png", while "dir.v2/img" and "img." yield no extension.
        if (dotPos > imgInternalFilePath.lastIndexOf('/') && dotPos < imgInternalFilePath.length() - 1) {
            extensionWithDot = imgInternalFilePath.substring(dotPos);
        }

        // create a temporary file in the app's cache directory
        File extImgCacheDir;
        File externalFilePath;
        try {
            // The FileProvider authority used below is the package name plus
            // ".nativesharing.fileprovider". getUriForFile throws if this folder is not among that
            // provider's configured paths.
            extImgCacheDir = new File(activity.getCacheDir(), "native_sharing");
            //noinspection ResultOfMethodCallIgnored
            extImgCacheDir.mkdirs();
            // Each call gets a fresh unique name, so earlier copies are not overwritten. With a
            // null suffix, createTempFile uses ".tmp".
            externalFilePath = File.createTempFile(
                "shareimg",
                extensionWithDot, // suffix - null default
                extImgCacheDir
            );
        } catch (IOException e) {
            Log.e("NativeSharing", "Error when creating tmp file: " + e.getMessage());
            return;
        }

        // get the path as a content URI
        Uri externalFilePathUri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".nativesharing.fileprovider",
            externalFilePath
        );

        Log.d("NativeSharing", "NativeShareImg ext tmp path: " + externalFilePathUri.toString());
        try
        {
            // The URI already exists at this point, but any copy failure logs and returns before
            // the chooser opens.
            copyFile(internalFilePath, externalFilePath);
        }
        catch (Exception e)
        {
            Log.e("NativeSharing", "Failed to copy image from internal " + internalFilePath + " to external " + externalFilePath, e);
            return;
        }

        // The MIME type comes straight from the extension, e.g. ".png" gives "image/png" and
        // ".jpg" gives "image/jpg".
        String mimeType = extensionWithDot == null ? "image/*" : "image" + "/" + extensionWithDot.substring(1);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_STREAM, externalFilePathUri); // can be set to list of URI
        sendIntent.setType(mimeType);
        ClipData clipData = new ClipData(
            text, // match previous Intent.ACTION_SEND behaviour
            new String[] { mimeType }, // filter where required
            new ClipData.Item(externalFilePathUri) // can be set to list of URI e.g. using .addItem(uri)
        );
        sendIntent.setClipData(clipData); // required for sharing as content URI
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // required for sharing as content URI

        Intent shareIntent = Intent.createChooser(sendIntent, title);
        launchIntent(shareIntent);
    }

    public static void copyFile(File src, File dst) throws IOException
    {
        // Opening dst with append false truncates any existing content. Try-with-resources closes
        // all four streams and channels even when the copy throws.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst, false);
             FileChannel inChannel = inStream.getChannel();
             FileChannel outChannel = outStream.getChannel())
        {
            inChannel.transferTo(0, Long.MAX_VALUE, outChannel);
        }
    }

    public static void NativeShareTxt(String title, String txtToShare, String URLToShare)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String txt = txtToShare;
        String html = txtToShare;

        // With text "Hi" and URL "u", the plain form is "Hi\nu" and the HTML form is
        // "Hi\n<br/>\nu". With null or empty text, both forms are just the URL, which may itself
        // be null.
        if (txt != null && !txt.isEmpty())
        {
            html = txt;

            if (URLToShare != null && !URLToShare.isEmpty())
            {
                txt = txt + "\n" + URLToShare;
                html = html + "\n<br/>\n" + URLToShare;
            }
        }
        else
        {
            txt = URLToShare;
            html = URLToShare;
        }

        intent.putExtra(Intent.EXTRA_TEXT, txt);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);

        intent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(intent, title);

        launchIntent(shareIntent);
    }

    public static void launchIntent(final Intent intent)
    {
        /* we need the current activity for intent */
        final Activity activity = LoaderAPI.getActivity();

        if (activity == null)
        {
            Log.e("NativeSharing", "Can't launch activity, LoaderAPI.getActivity is null");

            return;
        }

        /* sneak intent calls to the main thread */
        Runnable action = () ->
        {
            try
            {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
                // Catching this keeps a missing share target from crashing the app.
                Log.w("NativeSharing", "There is no application to handle the share intent", ex);

                Toast.makeText(activity, "No application to share with", Toast.LENGTH_LONG).show();
            }
        };

        /* post to the main view's thread when it is available */
        View view = LoaderAPI.getMainView();

        if (view != null)
        {
            // If the view is not yet attached, View.post holds the action until it is.
            view.post(action);
        }
        else
        {
            /* no main view, post to the main looper instead */
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(action);
        }
    }
}
