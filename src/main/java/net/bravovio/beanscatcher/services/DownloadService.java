/*
 * Downloads podcast episodes on background threads, one thread per request, and shows each
 * download's progress in a notification. onStartCommand reads four string extras. If a thread for
 * the same URL is already running, it interrupts that thread; otherwise it starts a new
 * DownloadThread. Each thread streams the URL into a cached temporary file and then moves it to
 * private or public storage, depending on a preference. It then broadcasts completion locally and
 * drops the URL from the database download queue. The shared list of running threads and the
 * latest start id together decide when the service stops itself.
 */
package net.bravovio.beanscatcher.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.data.DownloadData;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.utils.FileUtils;

public class DownloadService extends Service {

    /**
     * Minimum milliseconds between progress notification updates. A new notification is posted
     * only when this much time has passed and the whole percentage has also risen.
     */
    private static final int UI_PROGRESS_UPDATE_PERIOD = 2000;

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Keys of the string extras a start request must carry. A request missing any of the four does
     * nothing beyond the stop check in onStartCommand.
     */
    public static final String EXTRA_IDENTIFIER = "EXTRA_IDENTIFIER";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";
    /**
     * Action of the swipe-away intent. A request with this action can cancel a running download
     * for its URL but never starts one.
     */
    public static final String ACTION_CANCEL = "ACTION_CANCEL";

    /**
     * Threads add themselves when constructed and remove themselves at the end of run; the list is
     * used to find a running download by URL. The main thread iterates it while download threads
     * remove themselves, so each change copies the list and an iteration reads its own snapshot.
     */
    private CopyOnWriteArrayList<DownloadThread> mCurrentDownloads = new CopyOnWriteArrayList<>();

    /**
     * The latest start request's id. It is read and written under the lock of mCurrentDownloads,
     * so that the service stops once no download runs, and not before.
     */
    private int mLastStartId;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.d(TAG, "onStartCommand; startId: " + startId);

        if (intent != null && intent.getExtras() != null) {

            final DownloadData downloadData = new DownloadData();
            downloadData.podcastIdentifier = intent.getStringExtra(EXTRA_IDENTIFIER);
            downloadData.podcastName = intent.getStringExtra(EXTRA_NAME);
            downloadData.podcastTitle = intent.getStringExtra(EXTRA_TITLE);
            downloadData.podcastUrl = intent.getStringExtra(EXTRA_URL);

            if (downloadData.podcastIdentifier != null && downloadData.podcastName != null
                    && downloadData.podcastTitle != null && downloadData.podcastUrl != null) {

                boolean cancelling = false;

                // A second request for a URL that is already downloading cancels that download
                for (DownloadThread downloadThread : mCurrentDownloads) {
                    if (downloadThread.getDownloadData().podcastUrl.equals(downloadData.podcastUrl)) {
                        downloadThread.interrupt();
                        cancelling = true;
                        Toast.makeText(this, R.string.download_cancelling, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // A download starts only when no running thread for this URL was interrupted and
                // the action is not ACTION_CANCEL. So a cancel for a URL with no running thread
                // does nothing.
                if (!cancelling && (intent.getAction() == null || (intent.getAction() != null && !intent.getAction().equals(ACTION_CANCEL)))) {
                    // The constructor adds the thread to mCurrentDownloads on this thread, before
                    // the isEmpty check below, so the service is not stopped while the download
                    // runs.
                    new DownloadThread(downloadData).start();
                }
            }
        }

        // A request that starts no download, such as a cancel, or one without all extras, stops
        // the service when no download runs.
        synchronized (mCurrentDownloads) {
            mLastStartId = startId;
            if (mCurrentDownloads.isEmpty()) {
                // stopSelf(startId) stops the service only if startId belongs to the most recent
                // start request, so a newer request that arrived meanwhile keeps it alive.
                stopSelf(startId);
            }
        }

        // If the process is killed, the system restarts the service and redelivers the pending
        // start intents, so an unfinished download is requested again.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    /**
     * Runs one download from start to end. mCurrentDownloads holds the thread from its
     * construction until just before its final stop check.
     */
    private class DownloadThread extends Thread {

        DownloadData mDownloadData;

        DownloadThread(DownloadData downloadData) {
            mCurrentDownloads.add(this);
            mDownloadData = downloadData;
        }

        DownloadData getDownloadData() {
            return mDownloadData;
        }

        @Override
        public void run() {
            Log.d(TAG, "run:" + mDownloadData.podcastTitle);
            // The URL's hash is the notification id, so every update of this download replaces a
            // single notification. A later notification for the same URL also shares that id.
            int notificationId = mDownloadData.podcastUrl.hashCode();

            // Swiping the notification away sends these extras back with ACTION_CANCEL, which
            // interrupts the running thread for this URL. Extras do not count when PendingIntents
            // are matched, so the notification id as request code keeps each URL's intents apart.
            Intent cancelIntent = new Intent(DownloadService.this, DownloadService.class);
            cancelIntent.putExtra(EXTRA_IDENTIFIER, mDownloadData.podcastIdentifier);
            cancelIntent.putExtra(EXTRA_NAME, mDownloadData.podcastName);
            cancelIntent.putExtra(EXTRA_TITLE, mDownloadData.podcastTitle);
            cancelIntent.putExtra(EXTRA_URL, mDownloadData.podcastUrl);
            cancelIntent.setAction(ACTION_CANCEL);
            // FLAG_ONE_SHOT lets the cancel intent be sent only once.
            PendingIntent cancelPendingIntent = PendingIntent.getService(DownloadService.this, notificationId, cancelIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            Intent mainActivityIntent = new Intent(DownloadService.this, MainActivity.class);
            mainActivityIntent.putExtra(EXTRA_IDENTIFIER, mDownloadData.podcastIdentifier);
            mainActivityIntent.putExtra(EXTRA_URL, mDownloadData.podcastUrl);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent with
            // this download's identifier and URL.
            PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(DownloadService.this, notificationId,
                    mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            boolean blinkenLights = PreferenceManager.getDefaultSharedPreferences(DownloadService.this).getBoolean(Preferences.PREFERENCE_KEY_SETTINGS_LED, false);

            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
            builder.setContentTitle(mDownloadData.podcastName).setContentText(mDownloadData.podcastTitle).setSmallIcon(android.R.drawable.stat_sys_download).setColor(ContextCompat.getColor(DownloadService.this, R.color.colorAccent)).setTicker(mDownloadData.podcastTitle).setContentIntent(mainActivityPendingIntent).setDeleteIntent(cancelPendingIntent);

            if (blinkenLights) {
                // The LED is on for 2000 ms and off for 4000 ms.
                builder.setLights(0xffff217c, 2000, 4000);
            }

            // The bar stays indeterminate until the connection is made and the file is created.
            builder.setProgress(0, 0, true);
            notifyManager.notify(notificationId, builder.build());

            InputStream inputStream = null;
            OutputStream outputStream = null;
            File tmpFile = null;
            File destination = null;

            try {
                URL url = new URL(mDownloadData.podcastUrl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

                // Content length in bytes as reported by the server, used below as the divisor of
                // the percentage.
                int fileLength = urlConnection.getContentLength();

                inputStream = new BufferedInputStream(url.openStream());
                String fileName = URLUtil.guessFileName(mDownloadData.podcastUrl, null, null);
                // Bytes go to a cached file first and reach the destination only after the whole
                // download has been read.
                tmpFile = FileUtils.getCachedFile(getApplicationContext(), mDownloadData.podcastIdentifier, fileName);
                outputStream = new FileOutputStream(tmpFile);
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                int progress = 0;
                long lastProgress = SystemClock.elapsedRealtime();
                // Switches the builder to a determinate bar at 0 of 100. It is posted only with
                // the first timed update.
                builder.setProgress(100, progress, false);

                // Interruption is checked after each read, so a cancel ends the loop within one
                // read of up to 1024 bytes. Thread.isInterrupted does not clear the flag, so the
                // later checks see it too.
                while ((count = inputStream.read(data)) != -1 && !isInterrupted()) {
                    total += count;
                    outputStream.write(data, 0, count);

                    // Whole percent done: 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                    // Because total is a long, total * 100 does not overflow int.
                    int newProgress = (int) ((total * 100) / fileLength);
                    long newTime = SystemClock.elapsedRealtime();

                    // With a 2000 ms period, a download taking 10 s posts at most about five
                    // updates. A percentage that has not risen posts nothing.
                    if (newTime > lastProgress + UI_PROGRESS_UPDATE_PERIOD && newProgress > progress) {
                        lastProgress = newTime;
                        progress = newProgress;
                        builder.setProgress(100, progress, false);
                        notifyManager.notify(notificationId, builder.build());
                    }
                }

                String notificationText;

                if (isInterrupted()) {
                    notificationText = getString(R.string.download_cancelling);
                    builder.setContentText(notificationText);
                }

                // An indeterminate bar is shown while the stream is flushed and the file is moved
                // or deleted.
                builder.setProgress(0, 0, true);
                notifyManager.notify(notificationId, builder.build());

                outputStream.flush();

                if (isInterrupted()) {
                    // A cancelled download leaves no partial file behind.
                    tmpFile.delete();
                    notificationText = getString(R.string.download_canceled);
                } else {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DownloadService.this);

                    if (sharedPref.getBoolean(Preferences.PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC, false)) {
                        destination = FileUtils.getPublicFile(getApplicationContext(), mDownloadData.podcastIdentifier, fileName);
                    } else {
                        destination = FileUtils.getFile(getApplicationContext(), mDownloadData.podcastIdentifier, fileName);
                    }

                    boolean success = FileUtils.moveFile(tmpFile, destination);

                    if (success) {
                        notificationText = getString(R.string.download_complete);
                    } else {
                        // When the move fails, both files are deleted so no partial copy remains
                        // in either place.
                        notificationText = getString(R.string.download_failed);
                        tmpFile.delete();
                        destination.delete();
                    }
                }

                // A determinate bar with max 0 removes the bar. The same done icon marks a
                // completed, cancelled or failed-move download.
                builder.setContentText(notificationText).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
                notifyManager.notify(notificationId, builder.build());

            } catch (Exception exception) {
                // Any exception from connecting, reading, writing or moving ends up here. Files
                // created so far are deleted and a warning icon is shown.
                Log.e(TAG, "run", exception);

                String notificationText = getString(R.string.download_failed);
                builder.setContentText(notificationText).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_warning);
                notifyManager.notify(notificationId, builder.build());

                if (tmpFile != null) {
                    tmpFile.delete();
                }

                if (destination != null) {
                    destination.delete();
                }
            } finally {
                // Streams are closed on every path; a failing close is only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        Log.e(TAG, "run", exception);
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException exception) {
                        Log.e(TAG, "run", exception);
                    }
                }
            }

            // This broadcast is sent on every outcome (success, cancel or failure) and carries the
            // podcast identifier.
            Intent broadcastIntent = new Intent(MainActivity.ACTION_DOWNLOAD_COMPLETED);
            broadcastIntent.putExtra(MainActivity.EXTRA_DOWNLOAD_COMPLETED_IDENTIFIER, mDownloadData.podcastIdentifier);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(broadcastIntent);

            // The thread is removed before the stop check so that the last thread sees an empty
            // list. A request arriving in between finds no thread for this URL and starts a new
            // one.
            mCurrentDownloads.remove(this);

            DbHelper dbHelper = new DbHelper(getApplicationContext());
            // The URL leaves the download queue whatever the outcome.
            dbHelper.removeFromDownloadQueue(mDownloadData.podcastUrl);

            // The last download to end stops the service, with the latest start request's id.
            synchronized (mCurrentDownloads) {
                if (mCurrentDownloads.isEmpty()) {
                    Log.d(TAG, "stopSelf; startId: " + mLastStartId);
                    stopSelf(mLastStartId);
                }
            }
        }
    }
}
