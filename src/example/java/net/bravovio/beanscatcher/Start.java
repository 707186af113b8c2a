package net.bravovio.beanscatcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import net.bravovio.beanscatcher.gui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.FeedServer;

/**
 * The start: the app under Robolectric, its host here. The stub feed server in stubs/ stands in
 * for the podcast hosts, and AppHost does the Android system's part (storage, media decoder, and
 * the real MediaPlaybackService behind bindService).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = FeedServer.start(Paths.get("stubs").toAbsolutePath());
        try {
            AppHost.setUpDevice();
            MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
            AppHost.waitFor(() -> !AppHost.shownTitles(activity).isEmpty() && thumbnailsLoaded(activity));
            // Picasso fades the thumbnails in.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
            }
            for (String title : AppHost.shownTitles(activity)) {
                System.out.println("Episode: " + title);
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop(0);
        }
    }

    private static boolean thumbnailsLoaded(MainActivity activity) {
        View row = AppHost.currentList(activity).getChildAt(0);
        return ((ImageView) row.findViewById(R.id.imageViewThumbnail)).getDrawable() != null;
    }
}
