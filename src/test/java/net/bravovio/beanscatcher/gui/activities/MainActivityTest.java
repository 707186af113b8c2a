package net.bravovio.beanscatcher.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer mServer;

    @Before public void setUp() throws Exception {
        mServer = AppHost.startServer(folder.getRoot().toPath());
        AppHost.setUpDevice();
    }

    @After public void tearDown() {
        mServer.stop(0);
    }

    @Test public void opensWithATabPerPodcastAndTheFirstFeedNewestFirst() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Morning Brew", tabs.getTabAt(0).getText().toString());
        AppHost.waitFor(() -> AppHost.shownTitles(activity).size() == 4);
        assertEquals(Arrays.asList("Espresso at dawn", "The perfect pour-over", "Milk or no milk", "Grinding at home"),
                AppHost.shownTitles(activity));
    }
}
