/*
 * Robolectric tests that drive MainActivity through its real views. Each test records downloads
 * through DataBaseHelper, starts the activity, finds rows by the text of their id view, and
 * presses, taps or swipes them. A local HttpServer on a free port receives the GET reports sent to
 * each download's report URL and puts them in the reports queue. nextReport waits up to five
 * seconds on that queue because urlNotify sends from its own thread. Permission grants, started
 * intents, toasts and DownloadManager state are read back through Robolectric shadows.
 */
package com.syrotro.mydownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Tall enough for every row of a test to be laid out.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DataBaseHelper db = new DataBaseHelper(app);
    /**
     * The server's handler thread adds to this queue and the test thread reads from it, so a
     * blocking queue is used. It keeps the reports in arrival order.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * The same public Downloads folder that copyPDF writes to; the assertions below expect files
     * to be opened from here.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private HttpServer server;
    private String reportUrl;

    @Before
    public void startReportServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build reportUrl. A
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            reports.add(exchange.getRequestURI().toString());
            // A length of -1 sends no body. Closing the exchange ends the response, so the
            // sender's getResponseCode returns.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        reportUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopReportServer() {
        // A delay of 0 stops the server at once and frees its port.
        server.stop(0);
    }

    private String record(int localId, String name, String passHash) {
        // The upload id is built from the pass hash, so a distinct hash per record also keeps
        // upload_id unique.
        db.newDownload(localId, "Video", "Title " + name, name, name, "mp4", "http://example.org/" + name,
                "2 MB", 2048, "/up", "up-" + passHash, passHash, reportUrl, false);
        // Rows show the database _id in their id view, so the _id is returned for row lookups.
        Cursor res = db.getDownloadByLocalID(String.valueOf(localId));
        res.moveToFirst();
        String id = res.getString(res.getColumnIndex("_id"));
        res.close();
        return id;
    }

    private static Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View row(Activity activity, String id) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the children currently laid out are searched, which is why the class asks for a
            // screen 1000dp tall.
            if (text(list.getChildAt(i), R.id.id).equals(id)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action) {
        // The time and coordinates are zero; the checks here depend only on the action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    private void grantStorage() {
        // The grant is made on the application's shadow, so it also holds for an activity already
        // started, as the helper test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String nextReport() throws InterruptedException {
        // Gives null after five seconds with no report, and the assertEquals comparing it then
        // fails.
        return reports.poll(5, TimeUnit.SECONDS);
    }

    private static void assertOpened(Activity activity, File file, String type) {
        // getNextStartedActivity also takes the intent off the shadow's queue, so each call checks
        // one open.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals(type, view.getType());
    }

    private void assertToast(int string) {
        // Only the latest toast is compared, so an earlier toast matters only if no later one
        // replaced it.
        assertEquals(app.getString(string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheHelperRowThenStoredRowsNewestFirst() {
        String idOfOld = record(1, "old.mp4", "hash-old");
        String idOfNew = record(2, "new.mp4", "hash-new");
        db.updateProgress(1L, 40);
        db.completeDownload(2L);
        // Both rows are written almost at once, so forcing old's modified to 1 makes the
        // newest-first order certain.
        db.getWritableDatabase().execSQL("UPDATE `downloads` SET modified=? WHERE _id=?", new Object[]{1, idOfOld});

        RecyclerView list = list(start());

        // Three items: the helper row and both stored rows.
        assertEquals(3, list.getAdapter().getItemCount());
        View helper = list.getChildAt(0);
        assertEquals("0", text(helper, R.id.id));
        assertEquals(app.getString(R.string.pdf_file), text(helper, R.id.name));
        assertEquals(View.GONE, helper.findViewById(R.id.progress).getVisibility());

        View newest = list.getChildAt(1);
        assertEquals(idOfNew, text(newest, R.id.id));
        assertEquals("Title new.mp4", text(newest, R.id.title));
        assertEquals("new.mp4", text(newest, R.id.name));
        assertEquals("Video", text(newest, R.id.type));
        // The size text is shown after a space and inside parentheses.
        assertEquals(" (2 MB)", text(newest, R.id.size));
        assertEquals(View.GONE, newest.findViewById(R.id.progress).getVisibility());

        View oldest = list.getChildAt(2);
        assertEquals(idOfOld, text(oldest, R.id.id));
        // A row below 100 percent shows its progress bar, while the completed row and the helper
        // row hide it.
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.progress).getVisibility());
        assertEquals(40, ((ProgressBar) oldest.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void pressingARowHighlightsItUntilReleasedOrCancelled() {
        View helper = row(start(), "0");

        touch(helper, MotionEvent.ACTION_DOWN);
        // The pressed colour is set as a plain ColorDrawable, which is why the cast and getColor
        // can read it back.
        assertEquals(app.getColor(R.color.colorPrimary), ((ColorDrawable) helper.getBackground()).getColor());
        touch(helper, MotionEvent.ACTION_CANCEL);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) helper.getBackground()).getColor());
    }

    @Test
    public void tappingTheHelperCopiesAndOpensThePdfOnlyWithPermission() {
        Activity activity = start();
        File pdf = new File(downloads, app.getString(R.string.pdf_file));
        // Starting the activity without any grant already asked for both storage permissions.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        tap(row(activity, "0"));
        assertToast(R.string.problem_permissions);
        // Without permission the copy never runs, so no PDF appears.
        assertFalse(pdf.exists());

        grantStorage();
        tap(row(activity, "0"));
        // A non-zero length shows that the asset's bytes were copied, not just an empty file
        // created.
        assertTrue(pdf.length() > 0);
        assertOpened(activity, pdf, "application/pdf");
    }

    @Test
    public void tappingAFinishedRowOpensItsFileWithItsMimeType() throws Exception {
        String id = record(1, "clip.mp4", "hash-1");
        db.completeDownload(1L);
        grantStorage();
        Activity activity = start();

        tap(row(activity, id));
        // The row is completed but its file is missing on disk, so a toast shows and no intent
        // starts.
        assertToast(R.string.file_not_found);
        assertNull(shadowOf(activity).getNextStartedActivity());

        downloads.mkdirs();
        File clip = new File(downloads, "clip.mp4");
        // An empty file is enough, because only its existence and its extension matter; the
        // extension gives video/mp4.
        new FileOutputStream(clip).close();
        tap(row(activity, id));
        assertOpened(activity, clip, "video/mp4");
    }

    @Test
    public void tappingAnUnfinishedRowReportsItsDownloadManagerStatus() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An extra request first means the row's local id is not the first id the manager hands
        // out.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://example.org/unused")));
        long localId = manager.enqueue(new DownloadManager.Request(Uri.parse("http://example.org/a.mp4")));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(localId));
        // 512 of 2048 bytes is what the running report sends as percent=0.25.
        request.setBytesSoFar(512);
        request.setTotalSize(2048);
        String id = record((int) localId, "a.mp4", "hash-1");
        // This row's local id 0 matches no request enqueued here.
        String idWithoutLocalId = record(0, "b.mp4", "hash-2");
        grantStorage();
        Activity activity = start();

        View row = row(activity, id);
        // Each status maps to its own report path and toast. The hash in each path is the record's
        // pass_hash.
        assertTapReports(row, request, DownloadManager.STATUS_RUNNING, "/progress/hash-1?percent=0.25", R.string.file_downloading);
        assertTapReports(row, request, DownloadManager.STATUS_FAILED, "/action/hash-1?action=failed&reason=0", R.string.file_download_failed);
        assertTapReports(row, request, DownloadManager.STATUS_PAUSED, "/action/hash-1?action=paused&reason=0", R.string.file_download_paused);
        assertTapReports(row, request, DownloadManager.STATUS_PENDING, "/action/hash-1?action=pending", R.string.file_download_pending);

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        tap(row);
        assertToast(R.string.unknown_error);

        // Reset so the next assertion sees the toast from the next tap, not the one left from the
        // last tap.
        ShadowToast.reset();
        // With the request gone, the query by local id finds nothing, and this too ends in the
        // error toast.
        manager.remove(localId);
        tap(row);
        assertToast(R.string.unknown_error);

        ShadowToast.reset();
        tap(row(activity, idWithoutLocalId));
        assertToast(R.string.unknown_error);
        // Nothing arriving within 200 milliseconds shows that none of the three error cases sent a
        // report.
        assertNull(reports.poll(200, TimeUnit.MILLISECONDS));
    }

    private void assertTapReports(View row, ShadowDownloadManager.ShadowRequest request, int status, String report, int toast) throws InterruptedException {
        request.setStatus(status);
        tap(row);
        assertEquals(report, nextReport());
        assertToast(toast);
    }

    @Test
    public void swipingARowAwayRemovesIt() throws Exception {
        String id = record(1, "a.mp4", "hash-1");
        Activity activity = start();
        RecyclerView list = list(activity);

        swipe(list, row(activity, id));
        // Removing a stored row reports deleted with its hash and deletes the row from the
        // database.
        assertEquals("/action/hash-1?action=deleted", nextReport());
        assertEquals(0, db.getDownloadByID(id).getCount());
        assertEquals(1, list.getAdapter().getItemCount());

        swipe(list, row(activity, "0"));
        assertEquals(0, list.getAdapter().getItemCount());
        // A fresh start shows no rows, so the helper's removal lasts and the deleted download is
        // gone from storage.
        assertEquals(0, list(start()).getAdapter().getItemCount());
    }

    private static void swipe(RecyclerView list, View row) {
        // The gesture runs along the row's vertical middle, so the list's touch helper picks this
        // row.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 25 px each, 10 ms apart, take the pointer 250 px to the right, which
            // the test relies on being far enough to count as a right swipe.
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 10 + i * 25, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 260, y, 0));
        // Idling the main looper for two seconds lets the swipe-out animation finish and onSwiped
        // run before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
