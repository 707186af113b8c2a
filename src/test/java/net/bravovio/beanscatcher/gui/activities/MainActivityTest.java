/*
 * Launches MainActivity under AppHost, which serves a fresh copy of the stub feeds for each test.
 * The tests check the tabs and the first feed's rows, a rotation, hidden podcasts and the tab an
 * intent asks for, the periodic update job, clearing of the download cache, and how the control
 * panel picks up a saved or a running episode. Settings and running services are set up before the
 * launch, because the activity reads them as it starts.
 */
package net.bravovio.beanscatcher.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.ServicePodcastData;
import net.bravovio.beanscatcher.services.DownloadService;
import net.bravovio.beanscatcher.services.MediaPlaybackService;
import net.bravovio.beanscatcher.services.UpdateJobService;
import net.bravovio.beanscatcher.utils.FileUtils;
import net.bravovio.beanscatcher.utils.XmlUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public AppHost host = new AppHost();

    /**
     * Reads a TextView of the first row that the current tab's list shows.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) AppHost.row(activity, 0, id)).getText().toString();
    }

    @Test public void opensWithATabPerPodcastAndTheFirstFeedNewestFirst() {
        // The feed loads off the main thread, so launchAndLoad waits until the first tab lists its
        // four episodes.
        MainActivity activity = AppHost.launchAndLoad(new Intent(), 4);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Three podcasts give three tabs while none is hidden.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Morning Brew", tabs.getTabAt(0).getText().toString());
        assertEquals(Arrays.asList("Espresso at dawn", "The perfect pour-over", "Milk or no milk", "Grinding at home"),
                AppHost.shownTitles(activity));
        assertEquals("What the early baristas know.", text(activity, R.id.textViewDescription));
        assertEquals("15 Dec 2026", text(activity, R.id.textViewDate));
        assertEquals("00:02", text(activity, R.id.textViewDuration));
        // The thumbnail arrives from a background loader, so the test waits for it before the
        // badge check.
        AppHost.waitFor(() -> ((ImageView) AppHost.row(activity, 0, R.id.imageViewThumbnail)).getDrawable() != null);
        // The first load has nothing to compare with, so no episode is new.
        assertEquals(View.GONE, AppHost.row(activity, 0, R.id.imageViewNew).getVisibility());
    }

    @Test public void theListKeepsItsEpisodesAcrossARotation() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent());
        // launch idles the main looper only once, so the first fetch needs waitFor.
        AppHost.waitFor(() -> AppHost.shownTitles(controller.get()).size() == 4);
        RuntimeEnvironment.setQualifiers("+land");
        // The qualifier change makes configurationChange re-create the activity, and
        // controller.get() then gives the new instance.
        controller.configurationChange();
        AppHost.idle();
        // Only one idle of the main looper follows, with no waitFor, so the rows must come back
        // without waiting for a new fetch.
        assertEquals("Espresso at dawn", AppHost.shownTitles(controller.get()).get(0));
    }

    @Test public void leavesHiddenPodcastsOutAndSelectsTheAskedTab() {
        // The key is the prefix plus the podcast identifier, stored as the settings screen stores
        // it.
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST + "morning_brew", false);
        Intent intent = new Intent().putExtra("EXTRA_IDENTIFIER", "decaf_talk");
        MainActivity activity = AppHost.launch(intent).get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Deep Roast", tabs.getTabAt(0).getText().toString());
        // With morning_brew hidden, decaf_talk is the second of two tabs, index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());

        // A hidden podcast's tab can't be selected: the first stays.
        intent.putExtra("EXTRA_IDENTIFIER", "morning_brew");
        // The same intent, now naming the hidden podcast, launches a new activity.
        assertEquals(0, ((ViewPager) AppHost.launch(intent).get().findViewById(R.id.container)).getCurrentItem());
    }

    @Test public void schedulesThePeriodicUpdateJobOnce() {
        AppHost.launch(new Intent());
        // A second launch must not add a second pending job.
        AppHost.launch(new Intent());
        List<JobInfo> jobs = ((JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(69, jobs.get(0).getId());
        assertEquals(UpdateJobService.class.getName(), jobs.get(0).getService().getClassName());
        // Five hours in milliseconds: 5 × 60 × 60 × 1000 = 18,000,000.
        assertEquals(5 * 60 * 60 * 1000, jobs.get(0).getIntervalMillis());
        // A persisted job is kept by the JobScheduler across a device reboot.
        assertTrue(jobs.get(0).isPersisted());
    }

    @Test public void clearsTheDownloadCacheUnlessADownloadRuns() throws Exception {
        File cached = FileUtils.getCachedFile(host.app, "morning_brew", "morning_brew_1.wav");
        assertTrue(cached.createNewFile());
        // ActivityManager now reports DownloadService as running, so the launch must leave the
        // cached file alone.
        AppHost.running(host.app, DownloadService.class);
        AppHost.launch(new Intent());
        assertTrue(cached.exists());

        // With no arguments, running reports no service at all, and the next launch deletes the
        // file.
        AppHost.running(host.app);
        AppHost.launch(new Intent());
        assertFalse(cached.exists());
    }

    @Test public void loadsTheLastEpisodeAtItsSavedPositionOnAFreshStart() throws Exception {
        String xml = new String(Files.readAllBytes(host.root.resolve("feeds/deep_roast.xml")), StandardCharsets.UTF_8);
        // The id of the second item, index 1, of the deep_roast feed.
        int id = XmlUtils.getPodcastDataFromXml(xml).podcastItems.get(1).getId();
        Preferences.setXml(host.app, "deep_roast", xml);
        Preferences.setPreviousFragmentIdentifier(host.app, "deep_roast");
        Preferences.setPreviousId(host.app, id);
        // Feed, tab, episode id and a position of 30000 ms are stored in the preferences before
        // the launch.
        Preferences.setPosition(host.app, id, 30000);

        MainActivity activity = AppHost.launch(new Intent()).get();
        // deep_roast is the second tab, so the pager shows index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertEquals("Second crack", AppHost.panelTitle(activity));
        assertEquals(30000, host.player.getCurrentItemPosition());
        // The episode is loaded at its saved position but does not play.
        assertFalse(host.player.isPlaying());
    }

    @Test public void mirrorsARunningPlayer() throws Exception {
        String xml = new String(Files.readAllBytes(host.root.resolve("feeds/decaf_talk.xml")), StandardCharsets.UTF_8);
        PodcastData podcastData = XmlUtils.getPodcastDataFromXml(xml);
        // The player gets the decaf_talk feed directly, before any activity exists.
        host.player.setServicePodcastData(new ServicePodcastData("decaf_talk", podcastData, 0, 0));
        host.player.preparePodcastItem(true);
        AppHost.idle();
        // Reporting MediaPlaybackService as running lets the launch find a running player.
        AppHost.running(host.app, MediaPlaybackService.class);

        MainActivity activity = AppHost.launch(new Intent()).get();
        assertEquals("Decaf myths", AppHost.panelTitle(activity));
        // The pause icon shows that the panel takes its state from the running player.
        assertEquals(R.drawable.ic_pause_circle_outline_white_48dp, AppHost.drawableOf(activity.findViewById(R.id.imageViewPlay)));
        assertTrue(activity.findViewById(R.id.seekBarProgress).isEnabled());
    }
}
