/*
 * Keeps one row per download in a SQLite table named downloads, with an autoincrement _id, a
 * local_id that the adapter uses as the DownloadManager id, upload data and a progress and
 * completion state. SQLiteOpenHelper opens the file lazily and calls onCreate on first use.
 * Inserts, updates and deletes go to the writable database, and deletes return the number of rows
 * removed. Progress and completion are matched by local_id, while deletes match by _id, local_id
 * or upload_id. The query methods return Cursors that the caller must move and close; getProgress
 * closes its own cursor.
 */
package com.syrotro.mydownloads;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper; raising it on an existing install makes the
     * helper call onUpgrade instead of onCreate.
     */
    private static final int DATABASE_VERSION=1;
    /**
     * Used only by the delete helpers; the raw SQL strings spell the table name out literally, so
     * a rename has to change both.
     */
    private static final String DOWNLOADS_TBL="downloads";
    private static final String DATABASE_NAME="Syrotro.db";

    public DataBaseHelper(Context context) {

        super(context,DATABASE_NAME,null,DATABASE_VERSION);

    }

    /**
     * Run once by SQLiteOpenHelper when the database file has no schema yet. upload_id and
     * pass_hash are UNIQUE, so a second row repeating either value is rejected. completed holds
     * the text 'false' or 'true', and created and modified hold seconds since the epoch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //Create table
        db.execSQL("CREATE TABLE `downloads` (" +
                "`_id`\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`local_id` INTEGER NOT NULL DEFAULT 0, " +
                "`type` TEXT, " +
                "`title` TEXT, " +
                "`file_name` TEXT, " +
                "`original_file_name` TEXT, " +
                "`ext` TEXT, " +
                "`url` TEXT, " +
                "`byte_format` TEXT, " +
                "`file_size` INTEGER NOT NULL DEFAULT 0, " +
                "`upload_path` TEXT, " +
                "`upload_id` TEXT NOT NULL UNIQUE, " +
                "`pass_hash` TEXT NOT NULL UNIQUE, " +
                "`report_url` TEXT, " +
                "`progress` INTEGER NOT NULL DEFAULT 0, " +
                "`created` INTEGER NOT NULL DEFAULT 0, " +
                "`modified` INTEGER NOT NULL DEFAULT 0, " +
                "`completed` BOOLEAN NOT NULL DEFAULT 'false'" +
                ");");


    }

    /**
     * Always answers false and touches no data.
     */
    public boolean onRestore(){

        return false;

    }

    /**
     * Any version change reuses the table creation in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onCreate(db);

    }

    /**
     * Delegates so that downgrades take the same path as upgrades.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onUpgrade(db,oldVersion,newVersion);

    }

    /**
     * Inserts with _id NULL so that SQLite assigns the next autoincrement value, and with progress
     * fixed at 0. String.valueOf turns a null argument into the text "null", not SQL NULL, and
     * completed is stored as "true" or "false". Returns true whenever execSQL does not throw; a
     * UNIQUE clash raises an SQLException instead.
     */
    public boolean newDownload(int local_id, String type, String title, String file_name, String original_file_name, String ext, String url, String byte_format, long file_size, String upload_path, String upload_id, String pass_hash, String report_url, boolean completed) {

        Date date = new Date();
        // Integer division truncates milliseconds to whole seconds, e.g. 5999 ms gives 5; created
        // and modified get the same value.
        Long longTime = date.getTime()/1000;
        SQLiteDatabase db = this.getWritableDatabase();
        //Execute insert
        db.execSQL("INSERT INTO `downloads` (`_id`,`local_id`,`type`,`title`,`file_name`,`original_file_name`,`ext`,`url`,`byte_format`,`file_size`,`upload_path`,`upload_id`,`pass_hash`,`report_url`,`progress`,`created`,`modified`,`completed`) " +
                "VALUES (NULL,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?,?);",
                new Object[]{local_id, String.valueOf(type), String.valueOf(title), String.valueOf(file_name), String.valueOf(original_file_name), String.valueOf(ext), String.valueOf(url), String.valueOf(byte_format), file_size, String.valueOf(upload_path), String.valueOf(upload_id), String.valueOf(pass_hash), String.valueOf(report_url), longTime, longTime, String.valueOf(completed)});
        return true;
    }

    /**
     * Matches by local_id, not _id. Sets both progress and completed, the two values the adapter
     * checks to treat a file as finished; modified is left unchanged.
     */
    public void completeDownload(Long id){

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE `downloads` SET progress=100, completed='true' WHERE local_id="+Long.toString(id)+";");

    }

    /**
     * Returns how many rows carried this local_id, so 0 means nothing matched.
     */
    public Integer removeDownload(Long id){

        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(DOWNLOADS_TBL,"local_id = ? ",new String[]{Long.toString(id)});

    }

    /**
     * prog is written as given, with no clamping to 0–100, to every row with that local_id.
     */
    public void updateProgress(Long id, int prog){

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE `downloads` SET progress="+Integer.toString(prog)+" WHERE local_id="+Long.toString(id)+";");

    }

    /**
     * Deletes by primary key, so the count returned is 0 or 1.
     */
    public Integer deleteDownloadByID(Integer id){

        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(DOWNLOADS_TBL,"_id = ? ",new String[]{Integer.toString(id)});

    }

    /**
     * upload_id is UNIQUE, so at most one row goes.
     */
    public Integer deleteDownloadByUploadID(String id){

        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(DOWNLOADS_TBL,"upload_id = ? ",new String[]{id});

    }

    /**
     * COUNT(*) yields one number, so the result is true exactly when a row with this upload_id
     * exists.
     */
    public boolean uploadIDExists(String id){

        SQLiteDatabase db = this.getWritableDatabase();
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `downloads` WHERE upload_id=? LIMIT 1", new String[] {id}) > 0;

    }

    /**
     * Newest modified first; since only newDownload sets modified, this is insertion order by
     * second, newest first.
     */
    public Cursor getAllDownloads(){

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM `downloads` ORDER BY modified DESC",null);
        return res;

    }

    /**
     * The id is bound as text, and SQLite converts it to a number when comparing it with the
     * integer _id column. The cursor starts before its first row.
     */
    public Cursor getDownloadByID(String id){

        SQLiteDatabase db=this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM `downloads` WHERE _id=? LIMIT 1",new String[]{String.valueOf(id)});
        return res;

    }

    /**
     * Same lookup as getDownloadByID but on local_id; if several rows share a local_id, LIMIT 1
     * returns one of them.
     */
    public Cursor getDownloadByLocalID(String id){

        SQLiteDatabase db=this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM `downloads` WHERE local_id=? LIMIT 1",new String[]{String.valueOf(id)});
        return res;

    }

    /**
     * Looks the row up by file_name rather than by any id. Returns 0 when no row matches, so an
     * unknown name reads as 0 percent.
     */
    public int getProgress(String name){

        int prog=0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT progress FROM `downloads` WHERE file_name=? LIMIT 1",new String[]{String.valueOf(name)});

        if ((res!=null)&&(res.getCount()>0)) {
            res.moveToFirst();
            prog=res.getInt(res.getColumnIndex("progress"));
        }
        res.close();

        return prog;

    }

}
