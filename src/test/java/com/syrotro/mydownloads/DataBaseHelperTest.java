/*
 * Robolectric tests of DataBaseHelper, the SQLite store behind the downloads list; the counts they
 * check rely on the database starting empty in each test. record fills every newDownload argument
 * from one name, so rows differ only by local id, file name, upload id and pass hash. read takes
 * one column from the first row and closes the cursor. The tests fix the uniqueness of upload_id
 * and pass_hash, the progress and completion updates keyed by local id, the three ways to delete
 * and the lookups.
 */
package com.syrotro.mydownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    /**
     * Built when JUnit creates the instance, which it does once per test method, on the
     * application Robolectric sets up for that test.
     */
    private final DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());

    private void record(int localId, String name, String uploadId, String passHash) {
        // The local id is the key that getDownloadByLocalID, updateProgress and completeDownload
        // use. The final false reads back as completed "false", so that column holds text.
        db.newDownload(localId, "Video", "Title " + name, name, "orig-" + name, "mp4", "http://example.org/" + name,
                "2 MB", 2048, "/up", uploadId, passHash, "http://127.0.0.1:9/report", false);
    }

    private static String read(Cursor res, String column) {
        res.moveToFirst();
        // Only the first row is read, so callers pass a query expected to match one row.
        String value = res.getString(res.getColumnIndex(column));
        res.close();
        return value;
    }

    @Test
    public void recordsADownloadAndRefusesASecondUploadIdOrPassHash() {
        record(7, "a.mp4", "up-1", "hash-1");

        Cursor res = db.getDownloadByLocalID("7");
        res.moveToFirst();
        assertEquals("a.mp4", res.getString(res.getColumnIndex("file_name")));
        assertEquals("hash-1", res.getString(res.getColumnIndex("pass_hash")));
        // A new record starts at progress 0, whatever size is passed.
        assertEquals("false", res.getString(res.getColumnIndex("completed")));
        assertEquals(0, res.getInt(res.getColumnIndex("progress")));
        res.close();

        try {
            // Each insert reuses exactly one key of the first record, so each failure proves one
            // uniqueness rule on its own. newDownload is expected to throw SQLException, not
            // return an error code.
            record(8, "b.mp4", "up-1", "hash-2");
            fail("same upload_id stored twice");
        } catch (SQLException expected) {
        }
        try {
            record(8, "b.mp4", "up-2", "hash-1");
            fail("same pass_hash stored twice");
        } catch (SQLException expected) {
        }
        // Neither refused insert left a row behind.
        assertEquals(1, db.getAllDownloads().getCount());
    }

    @Test
    public void tracksProgressAndCompletionByLocalId() {
        record(7, "a.mp4", "up-1", "hash-1");
        record(8, "b.mp4", "up-2", "hash-2");

        // updateProgress and completeDownload take the local id as a long, while getProgress looks
        // rows up by file name.
        db.updateProgress(7L, 40);
        assertEquals(40, db.getProgress("a.mp4"));
        assertEquals(0, db.getProgress("b.mp4"));

        db.completeDownload(8L);
        assertEquals(100, db.getProgress("b.mp4"));
        assertEquals("true", read(db.getDownloadByLocalID("8"), "completed"));
        assertEquals(40, db.getProgress("a.mp4"));
        // An unknown file name gives 0, not an exception. Completing b left a's 40 untouched.
        assertEquals(0, db.getProgress("unknown.mp4"));
    }

    @Test
    public void forgetsADownloadByEachOfItsKeys() {
        record(7, "a.mp4", "up-1", "hash-1");
        record(8, "b.mp4", "up-2", "hash-2");
        record(9, "c.mp4", "up-3", "hash-3");
        // _id is the database's own key, distinct from the local id. b's _id is read so b can be
        // deleted by that key.
        int idOfB = Integer.parseInt(read(db.getDownloadByLocalID("8"), "_id"));

        assertEquals(Integer.valueOf(1), db.removeDownload(7L));
        // The returned count shows that removal by local id can be repeated: the second call finds
        // nothing and returns 0.
        assertEquals(Integer.valueOf(0), db.removeDownload(7L));
        assertFalse(db.uploadIDExists("up-1"));

        assertEquals(Integer.valueOf(1), db.deleteDownloadByID(idOfB));
        assertFalse(db.uploadIDExists("up-2"));
        // Deleting by _id removed only b's row, so c's upload id is still there.
        assertTrue(db.uploadIDExists("up-3"));

        assertEquals(Integer.valueOf(1), db.deleteDownloadByUploadID("up-3"));
        assertEquals(0, db.getAllDownloads().getCount());
    }

    @Test
    public void looksDownloadsUpByTheirKeys() {
        record(7, "a.mp4", "up-1", "hash-1");
        record(8, "b.mp4", "up-2", "hash-2");
        String idOfB = read(db.getDownloadByLocalID("8"), "_id");

        assertTrue(db.uploadIDExists("up-1"));
        assertFalse(db.uploadIDExists("up-9"));
        assertEquals("b.mp4", read(db.getDownloadByID(idOfB), "file_name"));
        // A missing key gives an empty cursor, not null.
        assertEquals(0, db.getDownloadByID("999").getCount());
        assertEquals(0, db.getDownloadByLocalID("99").getCount());
        assertEquals(2, db.getAllDownloads().getCount());
    }
}
