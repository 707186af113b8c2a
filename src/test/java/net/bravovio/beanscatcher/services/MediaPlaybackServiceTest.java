/*
 * Robolectric tests play episodes through MediaPlaybackService (host.player) and check its state
 * against the bottom panel, the seek bar, the player notification, the media session and saved
 * preferences. Most tests begin with playRow, which opens MainActivity with four episodes loaded
 * and taps one row. idleFor then moves main-looper time forward, so progress updates and episode
 * completion happen without real waiting. Commands also come from the notification's buttons,
 * whose intents need host.deliverStartedServices. Others come through the session's callback stub,
 * reached by reflection, which stands in for lock-screen and headset controllers.
 */
package net.bravovio.beanscatcher.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    @Rule public AppHost host = new AppHost();

    /**
     * Waits for 4 rows, taps the given row's container to start playback, and idles so the service
     * has taken up the episode before any check.
     */
    private MainActivity playRow(int row) {
        MainActivity activity = AppHost.launchAndLoad(new Intent(), 4);
        AppHost.row(activity, row, R.id.linearLayoutContainer).performClick();
        AppHost.idle();
        return activity;
    }

    /**
     * Package name that the session callbacks below receive as their caller.
     */
    private static final String CONTROLLER = "com.android.systemui";

    /**
     * The media session service's part: it hands a controller's commands (lock screen, headset)
     * to the callback stub of the app's session.
     */
    private ISessionCallback session() throws ReflectiveOperationException {
        Field field = MediaPlaybackService.class.getDeclaredField("mMediaSession");
        field.setAccessible(true);
        // The compat session wraps a platform MediaSession. Its private mCbStub is the object that
        // controllers' commands reach.
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(host.player)).getMediaSession();
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return (ISessionCallback) stub.get(session);
    }

    private Notification notification() {
        // The player's notification is looked up by the service's simple class name, not by an
        // episode URL.
        return host.notification(MediaPlaybackService.class.getSimpleName());
    }

    private String current() {
        return host.player.getServicePodcastData().getCurrentPodcast().title;
    }

    private void idleFor(int milliseconds) {
        // Moves the main looper's clock forward by the given time and runs everything due in that
        // span, such as progress ticks and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test public void tappingAnEpisodePlaysItAndThePanelAndTheNotificationShowIt() throws Exception {
        MainActivity activity = playRow(1);
        assertTrue(host.player.isPlaying());
        assertEquals("The perfect pour-over", AppHost.panelTitle(activity));
        assertEquals(R.drawable.ic_pause_circle_outline_white_48dp, AppHost.drawableOf(activity.findViewById(R.id.imageViewPlay)));
        AppHost.waitFor(() -> ((ImageView) AppHost.panel(activity, R.id.imageViewThumbnail)).getDrawable() != null);
        // Three seconds of play. The panel reads 00:03 of a 01:40 (100 s) episode, and the seek
        // bar, which counts seconds, stands at 3.
        idleFor(3000);
        assertEquals("00:03/01:40", ((TextView) AppHost.panel(activity, R.id.textViewDuration)).getText().toString());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekBarProgress)).getProgress());
        assertEquals("The perfect pour-over", notification().extras.getString(Notification.EXTRA_TEXT));
        // The player's notification opens the podcast's tab.
        assertEquals("morning_brew", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("EXTRA_IDENTIFIER"));

        activity.findViewById(R.id.imageViewPlay).performClick();
        assertFalse(host.player.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, AppHost.drawableOf(activity.findViewById(R.id.imageViewPlay)));
        activity.findViewById(R.id.imageViewPlay).performClick();
        assertTrue(host.player.isPlaying());

        // The position is saved per episode as it plays.
        idleFor(5000);
        int id = host.player.getServicePodcastData().getCurrentPodcast().getId();
        int saved = Preferences.getPosition(host.app, id);
        // The saved position may trail the live one but never passes it, and it must be above zero
        // after five seconds of play.
        assertTrue(saved > 0 && saved <= host.player.getCurrentItemPosition());
        assertEquals(AppHost.DURATION, Preferences.getMaxPosition(host.app, id));

        // Swiping the notification away (once paused) stops the player.
        activity.findViewById(R.id.imageViewPlay).performClick();
        // Sending the delete intent acts as the swipe. Delivering started services lets the
        // service handle it.
        notification().deleteIntent.send();
        host.deliverStartedServices();
        assertTrue(host.isStopped(host.player));
    }

    @Test public void seekingMovesThePositionWhilePlayingAndAfterAPauseOnTheNextStart() {
        MainActivity activity = playRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarProgress);
        // One finger-lift event serves both seeks. Setting the seek bar alone moves nothing until
        // onTouch gets this event.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        seekBar.setProgress(50);
        activity.onTouch(seekBar, touch);
        AppHost.idle();
        // Seek bar progress 50 becomes 50 × 1000 = 50000 ms.
        assertEquals(50000, host.player.getCurrentItemPosition());

        activity.findViewById(R.id.imageViewPlay).performClick();
        seekBar.setProgress(20);
        activity.onTouch(seekBar, touch);
        // While paused the seek is held. The position stays at 50000 until play resumes, then
        // becomes 20000.
        assertEquals(50000, host.player.getCurrentItemPosition());
        activity.findViewById(R.id.imageViewPlay).performClick();
        AppHost.idle();
        assertEquals(20000, host.player.getCurrentItemPosition());
    }

    @Test public void theNotificationTheSessionAndUnpluggingControlThePlayer() throws Exception {
        MainActivity activity = playRow(1);
        // Inflates the expanded notification layout so its buttons can be clicked like views. Each
        // click reaches the service only after deliverStartedServices.
        View buttons = notification().bigContentView.apply(host.app, null);
        buttons.findViewById(R.id.imageViewNext).performClick();
        host.deliverStartedServices();
        AppHost.idle();
        // Next from row 1, "The perfect pour-over", moves to "Espresso at dawn", and the prev
        // button below moves back.
        assertEquals("Espresso at dawn", current());
        assertEquals("Espresso at dawn", AppHost.panelTitle(activity));
        assertTrue(host.player.isPlaying());
        buttons.findViewById(R.id.imageViewPlay).performClick();
        host.deliverStartedServices();
        assertFalse(host.player.isPlaying());
        buttons.findViewById(R.id.imageViewPrev).performClick();
        host.deliverStartedServices();
        AppHost.idle();
        assertEquals("The perfect pour-over", current());

        ISessionCallback session = session();
        session.onPlay(CONTROLLER, 0, 0);
        AppHost.idle();
        assertTrue(host.player.isPlaying());
        // Seeks through the session to 30000 ms, which the player reports as its position once
        // idle.
        session.onSeekTo(CONTROLLER, 0, 0, 30000);
        AppHost.idle();
        assertEquals(30000, host.player.getCurrentItemPosition());
        session.onNext(CONTROLLER, 0, 0);
        AppHost.idle();
        assertEquals("Espresso at dawn", current());
        assertTrue(host.player.isPlaying());

        // The broadcast for audio becoming noisy, as when headphones are unplugged, pauses
        // playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle();
        assertFalse(host.player.isPlaying());

        // A stop through the session stops the service itself, not only playback.
        session.onStop(CONTROLLER, 0, 0);
        AppHost.idle();
        assertTrue(host.isStopped(host.player));
    }

    @Test public void theNextEpisodePlaysOnCompletionAsTheSettingsSay() {
        // Flags morning_brew_4 as new, and row 0 shows the badge. That row loses the badge once
        // its episode plays on.
        new DbHelper(host.app).addNewPodcastUrl("http://localhost:8069/audio/morning_brew_4.wav");
        MainActivity activity = playRow(1);
        assertEquals(View.VISIBLE, AppHost.row(activity, 0, R.id.imageViewNew).getVisibility());
        // One full episode length lets completion fire and the next episode start.
        idleFor(AppHost.DURATION);
        assertEquals("Espresso at dawn", current());
        assertTrue(host.player.isPlaying());
        // The episode that plays on loses its badge.
        assertEquals(View.GONE, AppHost.row(activity, 0, R.id.imageViewNew).getVisibility());
        // The newest episode has no next one.
        idleFor(AppHost.DURATION);
        assertEquals("Espresso at dawn", current());
        assertFalse(host.player.isPlaying());

        // With reverse order, completion moves from the newest episode back to "The perfect
        // pour-over".
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_REVERSE_PLAYBACK_ORDER, true);
        activity.findViewById(R.id.imageViewPlay).performClick();
        idleFor(AppHost.DURATION);
        assertEquals("The perfect pour-over", current());
        assertTrue(host.player.isPlaying());

        // With automatic playback off, completion stops on the same episode instead of moving on.
        host.set(Preferences.PREFERENCE_KEY_SETTINGS_AUTOMATIC_PLAYBACK, false);
        idleFor(AppHost.DURATION);
        assertEquals("The perfect pour-over", current());
        assertFalse(host.player.isPlaying());
    }

    @Test public void offlineOnlyADownloadedEpisodePlays() throws Exception {
        MainActivity activity = AppHost.launchAndLoad(new Intent(), 4);
        // With no active network the app counts as offline, so the streamed episode gives the
        // toast and does not play.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.row(activity, 0, R.id.linearLayoutContainer).performClick();
        AppHost.idle();
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(host.player.isPlaying());

        // Copying the served file into the app's download location makes row 1 count as
        // downloaded, so it plays offline.
        Files.copy(host.root.resolve("audio/morning_brew_2.wav"), FileUtils.getFile(host.app, "morning_brew", "morning_brew_2.wav").toPath());
        AppHost.row(activity, 1, R.id.linearLayoutContainer).performClick();
        AppHost.idle();
        assertTrue(host.player.isPlaying());
        assertEquals("The perfect pour-over", AppHost.panelTitle(activity));

        // After one that does not load, play does nothing.
        AppHost.row(activity, 0, R.id.linearLayoutContainer).performClick();
        AppHost.idle();
        // Row 0 did not load offline, so play leaves the player stopped and the icon on play.
        activity.findViewById(R.id.imageViewPlay).performClick();
        assertFalse(host.player.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, AppHost.drawableOf(activity.findViewById(R.id.imageViewPlay)));
    }
}
