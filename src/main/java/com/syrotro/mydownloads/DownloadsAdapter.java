/*
 * Binds a list of Downloads to RecyclerView rows built from the downloads layout. Touching a row
 * highlights it, and releasing it opens the file or reports the download's state. To do this it
 * reads the database row whose _id is the item id and, while unfinished, the DownloadManager entry
 * named by local_id. Items with an id of 0 or below stand for the bundled PDF helper and have no
 * database row. removeItem deletes from the database and then from the list, and tells the row's
 * report URL. A fresh DataBaseHelper is created on every bind and every removal.
 */
package com.syrotro.mydownloads;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.MyViewHolder> {

    /**
     * Held by reference, not copied; removeItem removes from this same list the caller passed in.
     */
    private List<Downloads> downloadsList;
    /**
     * Name of the preferences file; removeItem clears the isPDFHelper flag in it.
     */
    private static final String SYROTRO_SHARED_PREFS = "SharedPreferences";

    /**
     * Caches a row's child views so binding does not search the layout again; view is kept for the
     * touch listener and its Context.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView id, title, name, type, size;
        public ProgressBar progress;
        public View view;

        public MyViewHolder(View view) {

            super(view);

            this.view = view;

            id = view.findViewById(R.id.id);
            title = view.findViewById(R.id.title);
            name = view.findViewById(R.id.name);
            type = view.findViewById(R.id.type);
            size = view.findViewById(R.id.size);
            progress = view.findViewById(R.id.progress);

        }
    }

    public DownloadsAdapter(List<Downloads> downloadsList) {

        this.downloadsList = downloadsList;

    }

    /**
     * attachToRoot is false because RecyclerView adds the row view itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.downloads, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * position must be a valid index, or List.get throws IndexOutOfBoundsException. For the PDF
     * helper (id 0 or below) it only clears the isPDFHelper preference. Otherwise it reads
     * report_url and pass_hash before deleting the row, so the deletion can still be reported.
     */
    public void removeItem(Context context, int position){

        Downloads download = downloadsList.get(position);

        //Initialize shared preferences manager
        SharedPrefsManager sharedprefs = new SharedPrefsManager(context,SYROTRO_SHARED_PREFS);
        // Initialize database
        DataBaseHelper dbHelper = new DataBaseHelper(context);

        // The id string must be numeric, or Integer.valueOf throws NumberFormatException.
        int id = Integer.valueOf(download.getID());

        if (id <= 0) {

            sharedprefs.setPrefBoolean("isPDFHelper",false);

        } else {

            Cursor res = dbHelper.getDownloadByID(String.valueOf(id));
            if (res != null) {

                res.moveToFirst();

                // Builds a URL of the form R/action/P?action=deleted, where R is report_url and P
                // is pass_hash.
                AppFunctions.urlNotify(context, res.getString(res.getColumnIndex("report_url")) + "/action/" + res.getString(res.getColumnIndex("pass_hash")) + "?action=deleted");
                res.close();

            }

            // Runs only after the cursor has been read and closed, because the notification needs
            // the row's values.
            dbHelper.deleteDownloadByID(id);

        }

        // The list is changed before notifyItemRemoved so that getItemCount already reflects the
        // removal when RecyclerView re-queries.
        downloadsList.remove(position);
        notifyItemRemoved(position);

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final Context context = holder.view.getContext();
        final DataBaseHelper dbHelper = new DataBaseHelper(context);
        final Downloads download = downloadsList.get(position);

        // Raw touch events stand in for a click listener. DOWN highlights the row, UP acts and
        // clears it, and any other event such as MOVE or CANCEL just clears the highlight.
        holder.view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else if(event.getAction() == MotionEvent.ACTION_UP) {

                    // Remove highlight
                    holder.view.setBackgroundColor(Color.TRANSPARENT);
                    // Play click sound effect
                    holder.view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    int id = Integer.valueOf(download.getID());
                    File file = null;

                    // Check if default PDF helper
                    if (id <= 0) {

                        // Check for read/write permissions
                        if (AppFunctions.checkPerm(context)) {

                            // The helper PDF lives in the public Downloads directory under the
                            // name in R.string.pdf_file, and copyPDF places it there if it is
                            // absent.
                            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + context.getResources().getString(R.string.pdf_file));

                            if (!file.exists()) {
                                AppFunctions.copyPDF(context);
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            context.startActivity(intent);

                            // PERMISSIONS MISSING
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.problem_permissions), Toast.LENGTH_LONG).show();
                        }

                    } else {

                        // Check for read/write permissions
                        if (AppFunctions.checkPerm(context)) {

                            // Passes the id string straight through; it was already parsed
                            // successfully a few lines above.
                            Cursor res = dbHelper.getDownloadByID(download.getID());
                            if (res != null) {

                                res.moveToFirst();

                                // Either test is enough: completeDownload sets both values, but
                                // updateProgress can bring progress to 100 alone. getString on the
                                // integer progress column returns its decimal text.
                                if (res.getString(res.getColumnIndex("progress")).equals("100") || (res.getString(res.getColumnIndex("completed")).equals("true"))) {

                                    // The file is found by its stored file_name in the public
                                    // Downloads directory, not by any DownloadManager URI.
                                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + res.getString(res.getColumnIndex("file_name")));

                                    if (!file.exists()) {
                                        Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(file), AppFunctions.getMimeType(file));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        context.startActivity(intent);
                                    }

                                    // FILE IS STILL BEING DOWNLOADED
                                } else {

                                    // Check if local id exists
                                    if (res.getString(res.getColumnIndex("local_id")).equals("0")) {
                                        Toast.makeText(context, context.getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    } else {

                                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                        DownloadManager.Query query = new DownloadManager.Query();
                                        // Filtering by a single id means at most one row comes
                                        // back.
                                        query.setFilterById(res.getLong(res.getColumnIndex("local_id")));
                                        Cursor dlm = downloadManager.query(query);

                                        // A download cancelled or removed from DownloadManager
                                        // gives an empty cursor.
                                        if (dlm != null && dlm.getCount() > 0) {

                                            dlm.moveToFirst();

                                            int status = dlm.getInt(dlm.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                            int reason = dlm.getInt(dlm.getColumnIndex(DownloadManager.COLUMN_REASON));
                                            long bytes = dlm.getLong(dlm.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                            long total = dlm.getLong(dlm.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                            // Percentage of bytes received, e.g. 256 of 1024 bytes
                                            // gives 25.0.
                                            float progress = (float) ((double) bytes / total * 100d);

                                            // DOWNLOAD IS IN PROGRESS
                                            if (status == DownloadManager.STATUS_RUNNING) {

                                                // Sends a two-decimal fraction, e.g. 25.0 becomes
                                                // "0.25", always with a decimal point.
                                                AppFunctions.urlNotify(context, res.getString(res.getColumnIndex("report_url")) + "/progress/" + res.getString(res.getColumnIndex("pass_hash")) + "?percent=" + String.format(Locale.US, "%.2f", (progress / 100)));
                                                Toast.makeText(context, context.getResources().getString(R.string.file_downloading), Toast.LENGTH_LONG).show();

                                                // DOWNLOAD FAILED
                                            } else if (status == DownloadManager.STATUS_FAILED) {
                                                AppFunctions.urlNotify(context, res.getString(res.getColumnIndex("report_url")) + "/action/" + res.getString(res.getColumnIndex("pass_hash")) + "?action=failed&reason=" + reason);
                                                Toast.makeText(context, context.getResources().getString(R.string.file_download_failed), Toast.LENGTH_LONG).show();

                                                // DOWNLOAD PAUSED
                                            } else if (status == DownloadManager.STATUS_PAUSED) {
                                                AppFunctions.urlNotify(context, res.getString(res.getColumnIndex("report_url")) + "/action/" + res.getString(res.getColumnIndex("pass_hash")) + "?action=paused&reason=" + reason);
                                                Toast.makeText(context, context.getResources().getString(R.string.file_download_paused), Toast.LENGTH_LONG).show();

                                                // DOWNLOAD PENDING
                                            } else if (status == DownloadManager.STATUS_PENDING) {
                                                AppFunctions.urlNotify(context, res.getString(res.getColumnIndex("report_url")) + "/action/" + res.getString(res.getColumnIndex("pass_hash")) + "?action=pending");
                                                Toast.makeText(context, context.getResources().getString(R.string.file_download_pending), Toast.LENGTH_LONG).show();

                                                // UNKNOWN ERROR
                                            } else {
                                                Toast.makeText(context, context.getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                            }

                                            // Closed here on the found branch; the branch below
                                            // closes the cursor on its own.
                                            dlm.close();

                                            // UNKNOWN ERROR
                                        } else {
                                            if (dlm != null) {
                                                dlm.close();
                                            }
                                            Toast.makeText(context, context.getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                        }

                                    }

                                }

                                // Reached after every branch that used res, so the row cursor and
                                // the helper are released together.
                                res.close();
                                dbHelper.close();

                                // UNKNOWN ERROR
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }

                            // PERMISSIONS MISSING
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.problem_permissions), Toast.LENGTH_LONG).show();
                        }

                    }

                } else {
                    holder.view.setBackgroundColor(Color.TRANSPARENT);
                }
                // Returning true consumes every event, so this handler receives the rest of the
                // gesture.
                return true;
            }
        });

        holder.id.setText(download.getID());
        holder.title.setText(download.getTitle());
        holder.name.setText(download.getName());
        holder.type.setText(download.getType());
        holder.size.setText(download.getSize());

        // Mode 1 rows never show a bar. Other rows look up progress by the displayed name, which
        // must equal the stored file_name, and keep the bar visible only below 100.
        if (download.getMode() == 1) {
            holder.progress.setVisibility(View.GONE);
        } else {
            // An unmatched name gives 0, so such a row shows a visible, empty bar.
            int prog = dbHelper.getProgress(download.getName());
            dbHelper.getReadableDatabase();
            if (prog < 100) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(prog);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
        }
        // A tap opens the helper again when it needs the table.
        dbHelper.close();
    }

    @Override
    public int getItemCount() {
        // Read from the shared list, so it stays in step with removeItem's removals.
        return downloadsList.size();
    }


}
