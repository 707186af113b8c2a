package net.bravovio.beanscatcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.bravovio.beanscatcher.gui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the app under Robolectric, its host here. AppHost starts the stub feed server of
 * stubs/, which stands in for the podcast hosts, and does the Android system's part (storage, a
 * media decoder, and the real MediaPlaybackService behind bindService).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule public AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppHost.waitFor(() -> !AppHost.shownTitles(activity).isEmpty()
                && ((ImageView) AppHost.row(activity, 0, R.id.imageViewThumbnail)).getDrawable() != null);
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
    }
}
