package net.bravovio.beanscatcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.bravovio.beanscatcher.adapters.PodcastPagerAdapter;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.services.MediaPlaybackService;
import net.bravovio.beanscatcher.utils.FileUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.FeedServer;

/**
 * Does the part of the Android system that Robolectric leaves to the host, as shared/PROJECT.md
 * lists it, and serves a copy of stubs/ that a test may edit.
 */
public class AppHost extends ExternalResource {
    public static final int DURATION = 100000;

    public final Application app = RuntimeEnvironment.getApplication();
    public Path root;
    public MediaPlaybackService player;
    private HttpServer mServer;
    private final Map<String, ServiceController<?>> mServices = new HashMap<>();
    private final Map<Service, Integer> mStartIds = new HashMap<>();
    private int mStartId;

    @Override
    protected void before() throws IOException {
        root = Files.createTempDirectory("stubs");
        try (Stream<Path> files = Files.walk(Paths.get("stubs"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(Paths.get("stubs").relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        mServer = FeedServer.start(root);

        // Mounted storage, a media decoder, and the real MediaPlaybackService behind bindService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ServiceController<MediaPlaybackService> controller = Robolectric.buildService(MediaPlaybackService.class).create();
        mServices.put(MediaPlaybackService.class.getName(), controller);
        player = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), player.onBind(null));
    }

    @Override
    protected void after() {
        mServer.stop(0);
        FileUtils.deleteDirectory(root.toFile());
    }

    /**
     * Hands each intent that the app started to its real service, as the system does: a service
     * is created on its first start and destroyed once it has stopped itself, by stopSelf() or by
     * stopSelf with its latest start id.
     */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = mServices.get(name);
            if (controller != null && isStopped(controller.get())) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(name, controller);
            }
            mStartIds.put(controller.get(), ++mStartId);
            controller.withIntent(intent).startCommand(0, mStartId);
        }
    }

    public boolean isStopped(Service service) {
        int stopId = shadowOf(service).getStopSelfId();
        return shadowOf(service).isStoppedBySelf() && (stopId <= 0 || stopId == mStartIds.get(service));
    }

    /** Reports the given services as running, as ActivityManager would. */
    public static void running(Context context, Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Reports each started service that has not stopped itself as running. */
    public void reportStartedServices() {
        List<Class<?>> services = new ArrayList<>();
        for (Service service : mStartIds.keySet()) {
            if (!isStopped(service)) services.add(service.getClass());
        }
        running(app, services.toArray(new Class<?>[0]));
    }

    /** The running instance of a service that deliverStartedServices created. */
    public Service service(Class<? extends Service> serviceClass) {
        return (Service) mServices.get(serviceClass.getName()).get();
    }

    /** Sets a boolean setting, as the settings screen stores it. */
    public void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /** The notification posted under the hash code of this text, as the app numbers them. */
    public Notification notification(String hashed) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(hashed.hashCode());
    }

    /** Replaces the first occurrence of text in a served feed, as a podcast host would edit it. */
    public void editFeed(String identifier, String text, String replacement) throws IOException {
        Path feed = root.resolve("feeds/" + identifier + ".xml");
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8)
                .replaceFirst(Pattern.quote(text), Matcher.quoteReplacement(replacement)).getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the newest episode to a served feed, with its own audio file, and gives its URL. */
    public String addEpisode(String identifier, String title) throws IOException {
        String file = "audio/" + title.replace(' ', '_') + ".wav";
        String url = "http://localhost:8069/" + file;
        Files.copy(root.resolve("audio/" + identifier + "_1.wav"), root.resolve(file));
        editFeed(identifier, "<item>", "<item><title>" + title + "</title><pubDate>Thu, 17 Dec 2026 08:00:00 +0000</pubDate>"
                + "<description>Fresh.</description><enclosure url=\"" + url + "\"/></item><item>");
        return url;
    }

    /**
     * Pull to refresh: SwipeRefreshLayout calls its listener when its spinner animation ends, and
     * view animations don't run here, so the listener is called as the layout would.
     */
    public static void pullToRefresh(MainActivity activity) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(currentList(activity).getParent())).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Launches the app and waits until the current tab lists the given number of episodes. */
    public static MainActivity launchAndLoad(Intent intent, int episodes) {
        MainActivity activity = launch(intent).get();
        waitFor(() -> shownTitles(activity).size() == episodes);
        return activity;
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

    /** A view of the row that the list shows at this position. */
    public static View row(MainActivity activity, int position, int id) {
        return currentList(activity).getChildAt(position).findViewById(id);
    }

    /** The drawable resource that an ImageView shows. */
    public static int drawableOf(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** A view of the control panel, found from its seek bar, as the rows have the same ids. */
    public static View panel(MainActivity activity, int id) {
        return ((View) activity.findViewById(R.id.seekBarProgress).getParent().getParent()).findViewById(id);
    }

    public static String panelTitle(MainActivity activity) {
        return ((TextView) panel(activity, R.id.textViewTitle)).getText().toString();
    }

    public static RecyclerView currentList(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        PodcastPagerAdapter adapter = (PodcastPagerAdapter) pager.getAdapter();
        return (RecyclerView) adapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.recyclerView);
    }
}
