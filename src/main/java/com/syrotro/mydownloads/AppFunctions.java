/*
 * Static helpers shared by the activity and the list: a fire-and-forget HTTP GET report, a check
 * that both storage permissions are granted, a copy of the bundled PDF asset into the public
 * Downloads folder, and a lookup from a file's extension to a MIME type. None of them keeps state.
 * copyPDF writes to external storage, so callers check checkPerm first; the tests expect no copy
 * when permission is missing.
 */
package com.syrotro.mydownloads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers the downloads screen calls: report requests, the storage permission check, the bundled
 * PDF helper and MIME types.
 */
class AppFunctions {

    /**
     * Sends a GET to url on a thread of its own, so the screen is not held up. The answer is not
     * used; a failure is dropped.
     */
    static void urlNotify(Context context, final String url) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode is the call that actually sends the GET and blocks until the
                    // status line arrives. Without it the connection would be opened but no
                    // request would go out. A malformed url throws MalformedURLException, which is
                    // an IOException, so it is dropped as well.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    // The report is lost; the app goes on.
                }
            }
        }).start();

    }

    static boolean checkPerm(Context context) {

        // Both READ and WRITE must be granted. Either one alone gives false, which is why the
        // activity requests the two together.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Copies the bundled PDF from the assets to the public Downloads folder under the pdf_file
     * name, where DownloadsAdapter opens it.
     */
    static void copyPDF(Context context) {

        String name = context.getResources().getString(R.string.pdf_file);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The result of mkdirs is ignored, since it is false when the folder already exists. A
        // folder that really can't be made shows up as a FileNotFoundException from the output
        // stream below.
        folder.mkdirs();

        // The asset and the target share the pdf_file name. Try-with-resources closes both streams
        // even when the copy fails partway. An existing file of that name is overwritten from the
        // start.
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(new File(folder, name))) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream and may fill fewer than 8192 bytes, so only the
            // first read bytes of each chunk are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Nothing copied; the viewer is told of a missing file.
        }

    }

    static String getMimeType(File file) {

        String name = file.getName();
        // lastIndexOf gives -1 when there is no dot, so the +1 makes the extension the whole name.
        // For example "clip.MP4" gives "mp4" and then "video/mp4". An extension the map doesn't
        // know gives null.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

    }

}
