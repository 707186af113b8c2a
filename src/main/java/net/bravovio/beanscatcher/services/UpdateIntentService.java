/*
 * Checks each podcast feed listed in the app resources for new episodes, acts on them, and then
 * restarts queued downloads. For every podcast shown in settings, checkForUpdate fetches the feed
 * when notify or download is enabled and its ETag changed. It then stores the new XML and treats
 * every episode whose audio URL was not in the stored feed as new. A new episode is recorded in
 * the database and may get a notification. It is then either sent to DownloadService on Wi-Fi or
 * put in the download queue. As an IntentService, requests are handled one at a time on a worker
 * thread.
 */
package net.bravovio.beanscatcher.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.data.DownloadData;
import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.PodcastItem;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.utils.FileUtils;
import net.bravovio.beanscatcher.utils.NetworkUtils;
import net.bravovio.beanscatcher.utils.XmlUtils;

public class UpdateIntentService extends IntentService {

    private static final String TAG = UpdateIntentService.class.getSimpleName();

    public static final String EXTRA_DOWNLOAD = "EXTRA_DOWNLOAD";

    public UpdateIntentService() {
        super("UpdateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // The two arrays are paired by index: identifiers[i] is the podcast whose feed lives at
        // urls[i].
        String[] identifiers = getResources().getStringArray(R.array.podcast_identifier);
        String[] urls = getResources().getStringArray(R.array.podcast_url);

        for (int i = 0; i < identifiers.length; i++) {
            // A podcast counts as shown unless its preference is set to false. The notify and
            // download preferences below default to false.
            boolean showPodcast = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST + identifiers[i], true);

            if (showPodcast) {
                checkForUpdate(identifiers[i], urls[i]);
            }
        }

        // Queued downloads restart only on Wi-Fi with writable external storage. Each entry stays
        // queued until its DownloadService thread ends and removes it.
        if (NetworkUtils.isWifiConnected(this) && FileUtils.isExternalStorageWritable()) {
            Log.d(TAG, "onHandleIntent: Get download queue");

            DbHelper dbHelper = new DbHelper(this);
            ArrayList<DownloadData> downloadDataList = dbHelper.getDownloadQueue();

            for (DownloadData downloadData : downloadDataList) {
                Intent serviceIntent = new Intent(this, DownloadService.class);
                serviceIntent.putExtra(DownloadService.EXTRA_IDENTIFIER, downloadData.podcastIdentifier);
                serviceIntent.putExtra(DownloadService.EXTRA_NAME, downloadData.podcastName);
                serviceIntent.putExtra(DownloadService.EXTRA_TITLE, downloadData.podcastTitle);
                serviceIntent.putExtra(DownloadService.EXTRA_URL, downloadData.podcastUrl);
                startService(serviceIntent);
            }
        }
    }

    private void checkForUpdate(String identifier, String url) {
        Log.d(TAG, "checkForUpdate; identifier: " + identifier);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean notifyPodcast = sharedPref.getBoolean(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + identifier, false);
        boolean downloadPodcast = sharedPref.getBoolean(Preferences.PREFERENCE_KEY_SETTINGS_DOWNLOAD_PODCAST + identifier, false);

        // With neither notify nor download enabled, the feed is not fetched at all.
        if (!(notifyPodcast || downloadPodcast)) {
            Log.d(TAG, "checkForUpdate: do not check");
            return;
        }

        // Returns without fetching the feed when XmlUtils.hasNewETag reports false for this URL.
        if (!XmlUtils.hasNewETag(this, identifier, url)) {
            Log.d(TAG, "checkForUpdate: identical ETag");
            return;
        }

        String oldXmlString = Preferences.getXml(this, identifier);
        String newXmlString = XmlUtils.getXmlFromUrl(url);
        // A failed fetch clears the stored ETag, so the next check fetches the feed again.
        if (newXmlString.length() == 0) {
            Preferences.setETag(this, identifier, "");
        }

        // The check ends here for an unchanged feed, or for an empty fetch when the stored XML is
        // also empty.
        if (oldXmlString.equals(newXmlString)) {
            return;
        }

        PodcastData oldPodcastData = XmlUtils.getPodcastDataFromXml(oldXmlString);
        PodcastData newPodcastData = XmlUtils.getPodcastDataFromXml(newXmlString);

        // Only a feed that parses replaces the stored XML.
        if (newPodcastData != null) {
            Preferences.setXml(this, identifier, newXmlString);

            // When the stored feed did not parse, as before the first successful fetch, the new
            // XML is stored as a baseline and no episode counts as new.
            if (oldPodcastData != null) {
                for (PodcastItem newPodcastItem : newPodcastData.podcastItems) {
                    boolean newItem = true;

                    for (PodcastItem oldPodcastItem : oldPodcastData.podcastItems) {
                        // Episodes are matched by audio URL only, so a retitled episode with the
                        // same URL is not new. Each check compares every new item with every old
                        // one.
                        if (newPodcastItem.audioUrl.equals(oldPodcastItem.audioUrl)) {
                            newItem = false;
                        }
                    }

                    if (newItem) {
                        DbHelper dbHelper = new DbHelper(this);
                        // The URL is recorded for every new episode, whatever the notify and
                        // download settings.
                        dbHelper.addNewPodcastUrl(newPodcastItem.audioUrl);

                        if (notifyPodcast) {
                            showNotification(identifier, newPodcastItem);
                        }

                        if (downloadPodcast) {
                            // On Wi-Fi the download starts at once, but only if external storage
                            // is writable. Without Wi-Fi the episode is queued for the queue pass
                            // in onHandleIntent.
                            if (NetworkUtils.isWifiConnected(this)) {
                                Log.d(TAG, "checkForUpdate: connected to WiFi");

                                if (FileUtils.isExternalStorageWritable()) {
                                    Intent serviceIntent = new Intent(this, DownloadService.class);
                                    serviceIntent.putExtra(DownloadService.EXTRA_IDENTIFIER, identifier);
                                    serviceIntent.putExtra(DownloadService.EXTRA_NAME, newPodcastItem.parent.name);
                                    serviceIntent.putExtra(DownloadService.EXTRA_TITLE, newPodcastItem.title);
                                    serviceIntent.putExtra(DownloadService.EXTRA_URL, newPodcastItem.audioUrl);
                                    startService(serviceIntent);
                                }
                            } else {
                                Log.d(TAG, "checkForUpdate: Not connected to WiFi. Add to download queue.");
                                dbHelper.addToDownloadQueue(identifier, newPodcastItem.parent.name, newPodcastItem.title, newPodcastItem.audioUrl);
                            }
                        }
                    }
                }
            }
        }
    }

    private void showNotification(String identifier, PodcastItem podcastItem) {
        // This is the same id DownloadService uses for this URL, so a later download notification
        // for the episode replaces this one.
        int id = podcastItem.audioUrl.hashCode();

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra(DownloadService.EXTRA_IDENTIFIER, identifier);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The id as request code keeps each notification's identifier, as extras do not count when
        // PendingIntents are matched.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, id, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        boolean blinkenLights = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Preferences.PREFERENCE_KEY_SETTINGS_LED, false);

        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // setAutoCancel removes the notification when it is tapped.
        builder.setContentTitle(podcastItem.parent.name).setContentText(podcastItem.title).setSmallIcon(R.drawable.ic_notification).setColor(ContextCompat.getColor(this, R.color.colorAccent)).setContentIntent(mainActivityPendingIntent).setAutoCancel(true);

        if (blinkenLights) {
            builder.setLights(0xffff217c, 2000, 4000);
        }

        notifyManager.notify(id, builder.build());
    }
}
