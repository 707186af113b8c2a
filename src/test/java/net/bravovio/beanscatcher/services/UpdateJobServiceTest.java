/*
 * Robolectric tests run the feed update either through the job the app schedules or by starting
 * UpdateIntentService directly. They then check new-episode notifications, the database's
 * new-episode and download-queue entries, stored feed XML, and what the list shows. Either start
 * needs finishUpdate afterwards: deliver the service its intent, wait for it to stop, then deliver
 * the services it started, such as downloads. Between updates the served feeds change through
 * host.addEpisode and host.editFeed. Per-podcast preference keys, a prefix plus the identifier,
 * decide which podcasts are fetched, notified or downloaded.
 */
package net.bravovio.beanscatcher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.nio.file.Files;
import java.util.Arrays;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobServiceTest {
    @Rule public AppHost host = new AppHost();

    /** The job scheduler's part: runs the job that the app scheduled. */
    private void runScheduledJob() throws Exception {
        // Looks up the pending job by id 69, builds its service class from the stored name, and
        // calls onStartJob directly with no job parameters.
        JobInfo job = ((JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(69);
        Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class))
                .create().get().onStartJob(null);
        finishUpdate();
    }

    /** Hands the started UpdateIntentService its intent, waits for it, then starts what it started. */
    private void finishUpdate() {
        host.deliverStartedServices();
        AppHost.waitFor(() -> host.isStopped(host.service(UpdateIntentService.class)));
        host.deliverStartedServices();
    }

    private void runUpdate() {
        host.app.startService(new Intent(host.app, UpdateIntentService.class));
        finishUpdate();
    }

    private void wifi(boolean on) {
        // A connected network whose type is Wi-Fi when on is true and mobile otherwise.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test public void theScheduledJobRecordsANewEpisodeWhoseNotificationOpensItsTab() throws Exception {
        // Only deep_roast and decaf_talk have notifications turned on.
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + "deep_roast", true);
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + "decaf_talk", true);
        ActivityController<MainActivity> main = AppHost.launch(new Intent());
        // The tab beside the first one loads too.
        AppHost.waitFor(() -> !Preferences.getXml(host.app, "deep_roast").isEmpty());
        // The first check of decaf_talk only stores the feed to compare with.
        runScheduledJob();
        // addEpisode gives the new episode's URL, which keys its notification.
        String deepRoastUrl = host.addEpisode("deep_roast", "Fresh roast");
        String url = host.addEpisode("decaf_talk", "Fresh decaf");
        // This second check compares each feed with the one stored by the first and finds the
        // added episodes.
        runScheduledJob();
        assertEquals("deep_roast", shadowOf(host.notification(deepRoastUrl).contentIntent).getSavedIntent().getStringExtra("EXTRA_IDENTIFIER"));

        Notification notification = host.notification(url);
        assertEquals("Decaf Talk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fresh decaf", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(new DbHelper(host.app).getNewPodcastUrls().contains(url));

        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The decaf_talk notification opens tab index 2.
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.container)).getCurrentItem());
        // The list now holds four episodes with the new one first and badged.
        AppHost.waitFor(() -> AppHost.shownTitles(main.get()).size() == 4);
        assertEquals("Fresh decaf", AppHost.shownTitles(main.get()).get(0));
        assertEquals(View.VISIBLE, AppHost.row(main.get(), 0, R.id.imageViewNew).getVisibility());
    }

    @Test public void aChangedFeedOfTheSameLengthGivesItsNewEpisode() throws Exception {
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + "deep_roast", true);
        runUpdate();
        // The oldest episode gives way to a new one, and the feed keeps its length.
        String url = "http://localhost:8069/audio/deep_roast_5.wav";
        // Copying the file makes the new enclosure URL servable.
        Files.copy(host.root.resolve("audio/deep_roast_1.wav"), host.root.resolve("audio/deep_roast_5.wav"));
        // The two edits swap a title and an enclosure URL. The feed keeps its item count, but one
        // URL in it is new.
        host.editFeed("deep_roast", "From green to brown", "From brown to black");
        host.editFeed("deep_roast", "audio/deep_roast_1.wav", "audio/deep_roast_5.wav");
        runUpdate();
        // The new episode is found by its URL even though the item count did not change.
        assertEquals("From brown to black", host.notification(url).extras.getString(Notification.EXTRA_TEXT));

        MainActivity activity = AppHost.launch(new Intent().putExtra("EXTRA_IDENTIFIER", "deep_roast")).get();
        AppHost.waitFor(() -> AppHost.shownTitles(activity).contains("From brown to black"));
        assertEquals(Arrays.asList("Cooling the beans", "Second crack", "From brown to black"), AppHost.shownTitles(activity));
        assertEquals(View.VISIBLE, AppHost.row(activity, 2, R.id.imageViewNew).getVisibility());
    }

    @Test public void aNewEpisodeDownloadsOnWifiAndIsQueuedOnMobileUntilWifi() throws Exception {
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_DOWNLOAD_PODCAST + "deep_roast", true);
        runUpdate();
        wifi(true);
        String url = host.addEpisode("deep_roast", "Fresh roast");
        runUpdate();
        // The file name comes from the episode title with the space replaced: "Fresh roast"
        // becomes Fresh_roast.wav.
        AppHost.waitFor(() -> FileUtils.isFileAvailable(host.app, "deep_roast", "Fresh_roast.wav"));

        wifi(false);
        url = host.addEpisode("deep_roast", "Dark roast");
        runUpdate();
        // On mobile the episode is queued and not downloaded, so no download notification appears.
        assertEquals(url, new DbHelper(host.app).getDownloadQueue().get(0).podcastUrl);
        assertNull(host.notification(url));

        wifi(true);
        // Back on Wi-Fi, the next update downloads the queued episode and empties the queue.
        runUpdate();
        AppHost.waitFor(() -> new DbHelper(host.app).getDownloadQueue().isEmpty());
        assertTrue(FileUtils.isFileAvailable(host.app, "deep_roast", "Dark_roast.wav"));
    }

    @Test public void quietOrHiddenPodcastsAndUnchangedFeedsAreNotFetched() throws Exception {
        // morning_brew would notify but is hidden, deep_roast does not notify, and decaf_talk
        // notifies and is shown.
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + "morning_brew", true);
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST + "morning_brew", false);
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + "decaf_talk", true);
        runUpdate();
        // Neither the hidden nor the quiet podcast is fetched, so their stored XML stays empty.
        assertEquals("", Preferences.getXml(host.app, "morning_brew"));
        assertEquals("", Preferences.getXml(host.app, "deep_roast"));
        assertTrue(Preferences.getXml(host.app, "decaf_talk").length() > 0);

        // If the update stored the served feed again, this edit would be lost. It survives because
        // the unchanged feed is not taken over.
        Preferences.setXml(host.app, "decaf_talk", Preferences.getXml(host.app, "decaf_talk").replace("Decaf myths", "Old myths"));
        runUpdate();
        assertTrue(Preferences.getXml(host.app, "decaf_talk").contains("Old myths"));
    }
}
