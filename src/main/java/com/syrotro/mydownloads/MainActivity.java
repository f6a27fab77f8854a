/*
 * Builds the launcher screen in onCreate. It asks for storage permissions if they are missing, and
 * uses a stored flag to decide whether to show the bundled PDF helper row. It then appends one row
 * per download read from DataBaseHelper, and shows them all in a RecyclerView made in code with no
 * layout file. A left or right swipe hands the row's position to the adapter's removeItem; the
 * tests show this also deletes a stored download or keeps the helper hidden on later starts.
 */
package com.syrotro.mydownloads;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the PDF helper (while isPDFHelper is set) and every stored download through
 * DownloadsAdapter. A swipe removes a row.
 */
public class MainActivity extends Activity {

    private static final String SYROTRO_SHARED_PREFS = "SharedPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!AppFunctions.checkPerm(this)) {
            // The request is asynchronous and its answer isn't handled here. The list is built at
            // once either way, so permission must be checked again when a row is tapped.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        SharedPrefsManager sharedprefs = new SharedPrefsManager(this, SYROTRO_SHARED_PREFS);
        // First start: show the PDF helper until its row is removed
        if (!sharedprefs.doesPrefExist("isPDFHelper")) {
            // Written only when absent, so a false stored later is never set back to true here.
            sharedprefs.setPrefBoolean("isPDFHelper", true);
        }

        List<Downloads> downloadsList = new ArrayList<>();
        if (sharedprefs.getPrefBoolean("isPDFHelper")) {
            // The helper row has id "0" and progress 100, which keeps its progress bar hidden, as
            // the tests check. Its last argument is 1, where stored rows pass 0.
            downloadsList.add(new Downloads("0", getString(R.string.pdf_helper_title), getString(R.string.pdf_file), getString(R.string.pdf_helper_type), getString(R.string.pdf_helper_size), 100, 1));
        }

        DataBaseHelper dbHelper = new DataBaseHelper(this);
        // Rows keep the order getAllDownloads returns, which the tests expect to be newest
        // modified first. The helper row always stays above them.
        Cursor res = dbHelper.getAllDownloads();
        while (res.moveToNext()) {
            downloadsList.add(new Downloads(res.getString(res.getColumnIndex("_id")), res.getString(res.getColumnIndex("title")), res.getString(res.getColumnIndex("file_name")), res.getString(res.getColumnIndex("type")), res.getString(res.getColumnIndex("byte_format")), res.getInt(res.getColumnIndex("progress")), 0));
        }
        // The cursor and the helper are closed before the adapter is built, so every value has
        // already been copied into Downloads objects.
        res.close();
        dbHelper.close();

        final DownloadsAdapter adapter = new DownloadsAdapter(downloadsList);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is off: SimpleCallback gets no drag directions and onMove refuses every
                // move.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read at swipe time, so it is still correct after earlier
                // removals have shifted the rows. The activity is passed so removeItem has a
                // Context.
                adapter.removeItem(MainActivity.this, viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);

        // The RecyclerView is the whole content view, which is why the tests find it as the first
        // child of android.R.id.content.
        setContentView(recyclerView);

    }

}
