package net.bravovio.beanscatcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.bravovio.beanscatcher.adapters.PodcastPagerAdapter;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.services.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.FeedServer;

/**
 * Does the part of the Android system that Robolectric leaves to the host, as shared/PROJECT.md
 * lists it, and serves the stub feeds.
 */
public class AppHost {
    public static MediaPlaybackService service;

    /** Serves a copy of stubs/, so a test may edit a feed. */
    public static HttpServer startServer(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(Paths.get("stubs"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(Paths.get("stubs").relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return FeedServer.start(root);
    }

    /** Mounted storage, a media decoder, and the real MediaPlaybackService behind bindService. */
    public static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, while background threads work. The clock
     * moves on too, for the delayed messages of background loopers such as Picasso's.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The titles that the list of the current tab shows. */
    public static List<String> shownTitles(MainActivity activity) {
        RecyclerView list = currentList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    public static RecyclerView currentList(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        PodcastPagerAdapter adapter = (PodcastPagerAdapter) pager.getAdapter();
        return (RecyclerView) adapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.recyclerView);
    }
}
