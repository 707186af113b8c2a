package net.bravovio.beanscatcher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import net.bravovio.beanscatcher.data.DownloadData;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "podcasts.db";
    /**
     * Version 2 added download_queue; raising this needs a matching step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TAG = DbHelper.class.getSimpleName();

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // new podcasts table
    private static final String TABLE_NEWPODCASTS = "new_podcasts";
    /**
     * The column is named votes_name but holds audio URLs. Renaming it breaks existing databases
     * unless onUpgrade migrates the table.
     */
    private static final String COLUMN_NEWPODCASTS_AUDIO_URL = "votes_name";

    // download queue table
    private static final String TABLE_DOWNLOADQUEUE = "download_queue";
    private static final String COLUMN_TABLE_DOWNLOADQUEUE_IDENTIFIER = "identifier";
    private static final String COLUMN_TABLE_DOWNLOADQUEUE_NAME = "name";
    private static final String COLUMN_TABLE_DOWNLOADQUEUE_TITLE = "title";
    private static final String COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL = "audio_url";

    private static final String CREATE_NEWPODCASTS_TABLE = "CREATE TABLE "
            + TABLE_NEWPODCASTS + "("
            + COLUMN_NEWPODCASTS_AUDIO_URL + " TEXT" + ")";

    private static final String CREATE_DOWNLOADQUEUE_TABLE = "CREATE TABLE "
            + TABLE_DOWNLOADQUEUE + "("
            + COLUMN_TABLE_DOWNLOADQUEUE_IDENTIFIER + " TEXT, "
            + COLUMN_TABLE_DOWNLOADQUEUE_NAME + " TEXT, "
            + COLUMN_TABLE_DOWNLOADQUEUE_TITLE + " TEXT, "
            + COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL + " TEXT "
            + ")";

    /**
     * Fresh installs create both tables here, and onUpgrade does not run for them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_NEWPODCASTS_TABLE);
        db.execSQL(CREATE_DOWNLOADQUEUE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Version 1 databases already have new_podcasts, so only download_queue is created.
        if (oldVersion < 2) {
            db.execSQL(CREATE_DOWNLOADQUEUE_TABLE);
        }
    }

    // download queue db helper methods

    public void addToDownloadQueue(String identifier, String podcastName, String title, String audioUrl) {

        // Duplicates are kept out only by this lookup on audio_url, because the table has no
        // unique constraint.
        SQLiteDatabase db = getWritableDatabase();

        boolean existing = false;

        String[] columns = {
                COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL
        };

        String selection = COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL + " = ?";
        String[] selectionArgs = { audioUrl };

        Cursor cursor = db.query(
                TABLE_DOWNLOADQUEUE,   // The table to query
                columns,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        // Any matching row marks the URL as already queued. The existing row keeps its identifier,
        // name and title.
        while(cursor.moveToNext()) {

            existing = true;
        }

        cursor.close();

        if (!existing) {

            ContentValues values = new ContentValues();
            values.put(COLUMN_TABLE_DOWNLOADQUEUE_IDENTIFIER, identifier);
            values.put(COLUMN_TABLE_DOWNLOADQUEUE_NAME, podcastName);
            values.put(COLUMN_TABLE_DOWNLOADQUEUE_TITLE, title);
            values.put(COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL, audioUrl);

            db.insert(TABLE_DOWNLOADQUEUE, null, values);
        }

        // Each method opens and closes the database itself, so no handle outlives a call.
        db.close();
    }

    /**
     * Deletes every row with this audio URL. An unknown URL leaves the table unchanged.
     */
    public void removeFromDownloadQueue(String audioUrl) {

        SQLiteDatabase db = getReadableDatabase();

        String selection = COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL + " = ?";
        String[] selectionArgs = { audioUrl };
        db.delete(TABLE_DOWNLOADQUEUE, selection, selectionArgs);

        db.close();
    }

    /**
     * On any exception the error is logged and the rows read so far are returned, possibly none.
     */
    public ArrayList<DownloadData> getDownloadQueue() {

        ArrayList<DownloadData> data = new ArrayList<>();

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {
                    COLUMN_TABLE_DOWNLOADQUEUE_IDENTIFIER,
                    COLUMN_TABLE_DOWNLOADQUEUE_NAME,
                    COLUMN_TABLE_DOWNLOADQUEUE_TITLE,
                    COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL
            };

            // No sort order is given, so the queue order is whatever SQLite returns.
            Cursor cursor = db.query(
                    TABLE_DOWNLOADQUEUE,    // The table to query
                    columns,                // The array of columns to return (pass null to get all)
                    null,         // The columns for the WHERE clause
                    null,     // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null                    // The sort order
            );

            while (cursor.moveToNext()) {

                DownloadData item = new DownloadData();
                item.podcastIdentifier = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TABLE_DOWNLOADQUEUE_IDENTIFIER));
                item.podcastName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TABLE_DOWNLOADQUEUE_NAME));
                item.podcastTitle = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TABLE_DOWNLOADQUEUE_TITLE));
                item.podcastUrl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TABLE_DOWNLOADQUEUE_AUDIO_URL));

                data.add(item);
            }

            cursor.close();
            db.close();
        }
        catch (Exception ex) {

            Log.e(TAG, "getDownloadQueue", ex);
        }

        return data;
    }

    // new podcasts db helper methods

    public void addNewPodcastUrl(String audioUrl) {

        // Uses the same check-then-insert as the download queue, so a URL that is already stored
        // is not added again.
        SQLiteDatabase db = getWritableDatabase();

        boolean existing = false;

        String[] columns = {
                COLUMN_NEWPODCASTS_AUDIO_URL
        };

        String selection = COLUMN_NEWPODCASTS_AUDIO_URL + " = ?";
        String[] selectionArgs = { audioUrl };

        Cursor cursor = db.query(
                TABLE_NEWPODCASTS,   // The table to query
                columns,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        while(cursor.moveToNext()) {

            existing = true;
        }

        cursor.close();

        if (!existing) {

            ContentValues values = new ContentValues();
            values.put(COLUMN_NEWPODCASTS_AUDIO_URL, audioUrl);

            db.insert(TABLE_NEWPODCASTS, null, values);
        }

        db.close();
    }

    /**
     * Duplicate rows collapse into one set entry. On error the error is logged and the URLs read
     * so far are returned.
     */
    public HashSet<String> getNewPodcastUrls() {

        HashSet<String> data = new HashSet<>();

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {
                    COLUMN_NEWPODCASTS_AUDIO_URL
            };

            Cursor cursor = db.query(
                    TABLE_NEWPODCASTS,   // The table to query
                    columns,             // The array of columns to return (pass null to get all)
                    null,         // The columns for the WHERE clause
                    null,     // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null                    // The sort order
            );

            while (cursor.moveToNext()) {

                String item = cursor.getString(
                        cursor.getColumnIndexOrThrow(COLUMN_NEWPODCASTS_AUDIO_URL));

                data.add(item);
            }

            cursor.close();
            db.close();
        }
        catch (Exception ex) {

            Log.e(TAG, "getNewPodcastUrls", ex);
        }

        return data;
    }

    /**
     * Deletes every row with this URL. An unknown URL leaves the table unchanged.
     */
    public void removeNewPodcastUrl(String audioUrl) {

        SQLiteDatabase db = getReadableDatabase();

        String selection = COLUMN_NEWPODCASTS_AUDIO_URL + " = ?";
        String[] selectionArgs = { audioUrl };
        db.delete(TABLE_NEWPODCASTS, selection, selectionArgs);

        db.close();
    }
}
