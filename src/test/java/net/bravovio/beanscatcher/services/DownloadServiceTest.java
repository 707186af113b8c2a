/*
 * Robolectric tests drive episode downloads from the list's download button in MainActivity. They
 * check the result on disk, in the row's icon and animation, and in the notification looked up by
 * the episode's URL. Each test opens the deep_roast podcast and taps a row. It then calls
 * host.deliverStartedServices, and only after that does the DownloadService started by the tap get
 * its intent. The tests cover a download finishing across a stop and restart, opening from the
 * notification, deleting on a tap of a finished episode, the public-folder setting, cancelling by
 * tap or swipe, the service stopping once idle, and the toast when external storage is gone.
 */
package net.bravovio.beanscatcher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Third deep_roast episode on the local test server. The tests look up its notification by
     * this URL, and its file lands as deep_roast_3.wav under the podcast's folder.
     */
    private static final String URL = "http://localhost:8069/audio/deep_roast_3.wav";
    /**
     * JUnit makes a new test instance, and so a new rule, for each test. The rule supplies the
     * app, the served folder (root), preferences, and the notification and service lookups used
     * below.
     */
    @Rule public AppHost host = new AppHost();

    /**
     * Opens MainActivity on the deep_roast tab and loads its list. The 3 matches the three titles
     * the other tests wait for.
     */
    private MainActivity openDeepRoast() {
        return AppHost.launchAndLoad(new Intent().putExtra("EXTRA_IDENTIFIER", "deep_roast"), 3);
    }

    /**
     * Gives null when no notification is showing for the URL, so waits can poll the text without
     * their own null check.
     */
    private String notificationText(String url) {
        Notification notification = host.notification(url);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The click alone does not run the DownloadService it starts. Delivering the started services
     * afterwards does.
     */
    private void tapDownload(MainActivity activity, int row) {
        AppHost.row(activity, row, R.id.imageViewDownload).performClick();
        host.deliverStartedServices();
    }

    @Test public void downloadsAnEpisodeThatTheListShowsAfterAStopAndTheNotificationOpens() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent().putExtra("EXTRA_IDENTIFIER", "deep_roast"));
        MainActivity activity = controller.get();
        // Rows exist only once the list holds the feed's three titles. Clicking before then would
        // find no row.
        AppHost.waitFor(() -> AppHost.shownTitles(activity).size() == 3);
        // As after a visit to Settings.
        controller.pause().stop();
        // After this restart the row must still follow the download's progress, which the checks
        // below test.
        controller.start().resume();

        View download = AppHost.row(activity, 0, R.id.imageViewDownload);
        download.performClick();
        // The row shows the renew icon and an animation as soon as it is clicked, before the
        // service has run.
        assertEquals(R.drawable.ic_autorenew_pink_24dp, AppHost.drawableOf(download));
        assertNotNull(download.getAnimation());
        // Only now does the download run. Until this call the file cannot exist.
        host.deliverStartedServices();
        // App-specific podcasts folder with one subfolder per podcast identifier. The save-public
        // test checks the other location.
        File file = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "deep_roast/deep_roast_3.wav");
        // The pink download icon marks a finished download, and the grey one (seen after deletion)
        // marks none.
        AppHost.waitFor(() -> AppHost.drawableOf(AppHost.row(activity, 0, R.id.imageViewDownload)) == R.drawable.ic_file_download_pink_24dp);
        assertTrue(file.exists());
        assertNull(AppHost.row(activity, 0, R.id.imageViewDownload).getAnimation());
        assertEquals("Download complete", notificationText(URL));
        assertEquals("Deep Roast", host.notification(URL).extras.getString(Notification.EXTRA_TITLE));

        // The notification opens the podcast's tab and goes away.
        Intent opened = shadowOf(host.notification(URL).contentIntent).getSavedIntent();
        // Launching the notification's saved intent opens tab index 1 and removes the
        // notification, as the two asserts check.
        MainActivity fromNotification = AppHost.launch(opened).get();
        assertEquals(1, ((ViewPager) fromNotification.findViewById(R.id.container)).getCurrentItem());
        assertNull(host.notification(URL));

        // A tap on a downloaded episode deletes it.
        AppHost.row(activity, 0, R.id.imageViewDownload).performClick();
        assertFalse(file.exists());
        assertEquals(R.drawable.ic_file_download_grey_24dp, AppHost.drawableOf(AppHost.row(activity, 0, R.id.imageViewDownload)));
    }

    @Test public void aDownloadThatEndsWhileTheScreenIsStoppedShowsOnItsReturn() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent().putExtra("EXTRA_IDENTIFIER", "deep_roast"));
        MainActivity activity = controller.get();
        AppHost.waitFor(() -> AppHost.shownTitles(activity).size() == 3);
        AppHost.row(activity, 0, R.id.imageViewDownload).performClick();
        // The activity is stopped before the service runs, so the whole download happens while the
        // screen is away.
        controller.pause().stop();
        host.deliverStartedServices();
        // The row is not checked here, so the notification text is what marks the end of the
        // download.
        AppHost.waitFor(() -> "Download complete".equals(notificationText(URL)));
        controller.start().resume();
        // Runs the main-thread work queued by the resume before the row is read.
        AppHost.idle();
        View download = AppHost.row(activity, 0, R.id.imageViewDownload);
        assertEquals(R.drawable.ic_file_download_pink_24dp, AppHost.drawableOf(download));
        assertNull(download.getAnimation());

        // Its notification, tapped while the screen is open, goes away too.
        controller.newIntent(shadowOf(host.notification(URL).contentIntent).getSavedIntent());
        assertNull(host.notification(URL));
    }

    @Test public void savePublicPutsTheFileInThePublicFolder() {
        // With save-public on, the download goes to the public folder and not to the app-specific
        // one, as the last two asserts check.
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC, true);
        MainActivity activity = openDeepRoast();
        tapDownload(activity, 0);
        AppHost.waitFor(() -> "Download complete".equals(notificationText(URL)));
        assertTrue(FileUtils.isPublicFileAvailable(host.app, "deep_roast", "deep_roast_3.wav"));
        assertFalse(FileUtils.isFileAvailable(host.app, "deep_roast", "deep_roast_3.wav"));
    }

    @Test public void aSecondTapOrTheSwipedNotificationCancelsAndLeavesNoFile() throws Exception {
        MainActivity activity = openDeepRoast();
        // Large enough to be still running when the cancel comes.
        try (RandomAccessFile big = new RandomAccessFile(host.root.resolve("audio/deep_roast_3.wav").toFile(), "rw")) {
            // 64L << 20 is 67,108,864 bytes, so the served file grows to 64 MiB.
            big.setLength(64L << 20);
        }
        tapDownload(activity, 0);
        AppHost.waitFor(() -> host.notification(URL) != null);
        // While the download runs, its notification shows a progress bar with no fixed amount.
        assertTrue(host.notification(URL).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // A later download that ends first leaves the service running. Its finished notification
        // stays beside the running one's, and each keeps its own intents.
        Field downloads = DownloadService.class.getDeclaredField("mCurrentDownloads");
        downloads.setAccessible(true);
        Thread running = (Thread) ((List<?>) downloads.get(host.service(DownloadService.class))).get(0);
        String finished = "http://localhost:8069/audio/deep_roast_2.wav";
        tapDownload(activity, 1);
        // Waits until no thread of the same class as the running download is left besides it,
        // meaning the row 1 download has ended.
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getClass() == running.getClass() && thread != running));
        assertEquals("Download complete", notificationText(finished));
        assertFalse(host.isStopped(host.service(DownloadService.class)));
        assertEquals(finished, shadowOf(host.notification(finished).contentIntent).getSavedIntent().getStringExtra("EXTRA_URL"));
        // Sending the delete intent is what a swipe on the notification does. Delivering started
        // services then lets the service act on it.
        host.notification(URL).deleteIntent.send();
        host.deliverStartedServices();
        AppHost.waitFor(() -> !running.isAlive());
        assertEquals("Download cancelled", notificationText(URL));
        // A cancelled download leaves neither a partial cached file nor a finished one.
        assertFalse(FileUtils.isCachedFileAvailable(host.app, "deep_roast", "deep_roast_3.wav"));
        assertFalse(FileUtils.isFileAvailable(host.app, "deep_roast", "deep_roast_3.wav"));

        // Starts the download again and waits until the notification has moved off the cancelled
        // text. The next tap then meets a running download.
        tapDownload(activity, 0);
        AppHost.waitFor(() -> !"Download cancelled".equals(notificationText(URL)));
        // A tap on a running download cancels it and shows the cancelling toast.
        tapDownload(activity, 0);
        assertEquals(activity.getString(R.string.download_cancelling), ShadowToast.getTextOfLatestToast());
        // The list hears of the end and shows the episode as not downloaded.
        AppHost.waitFor(() -> AppHost.drawableOf(AppHost.row(activity, 0, R.id.imageViewDownload)) == R.drawable.ic_file_download_grey_24dp);
        assertEquals("Download cancelled", notificationText(URL));
        assertFalse(FileUtils.isCachedFileAvailable(host.app, "deep_roast", "deep_roast_3.wav"));

        // The service stops once no download runs, as after a finished download's notification is
        // swiped away, so the next launch clears the cache.
        AppHost.waitFor(() -> host.isStopped(host.service(DownloadService.class)));
        // The finished row 1 notification is still up. Swiping it away must leave the service
        // stopped.
        host.notification(finished).deleteIntent.send();
        host.deliverStartedServices();
        assertTrue(host.isStopped(host.service(DownloadService.class)));
        File cached = FileUtils.getCachedFile(host.app, "deep_roast", "deep_roast_1.wav");
        // A stray cached file, which must be gone after the next launch because no download runs.
        assertTrue(cached.createNewFile());
        host.reportStartedServices();
        AppHost.launch(new Intent());
        assertFalse(cached.exists());
    }

    @Test public void withoutExternalStorageTheTapShowsTheToast() {
        MainActivity activity = openDeepRoast();
        // Robolectric's ShadowEnvironment makes external storage read as removed before the tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppHost.row(activity, 0, R.id.imageViewDownload).performClick();
        assertEquals(activity.getString(R.string.external_storage_unavailable), ShadowToast.getTextOfLatestToast());
        // Even after started services are delivered, no notification exists for the URL, so the
        // tap started no download.
        host.deliverStartedServices();
        assertNull(host.notification(URL));
    }
}
