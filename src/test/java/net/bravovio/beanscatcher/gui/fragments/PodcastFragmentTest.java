/*
 * Tests the episode list of a tab against AppHost's feed server, editing or moving the served feed
 * files and the cached feed in the preferences between launches. It covers the cached feed shown
 * while the server is unreachable, pull to refresh, the new-episode badge, a feed that fails to
 * parse, an unchanged ETag and the description dialog. Each test loads the feed once first, so a
 * cached copy exists.
 */
package net.bravovio.beanscatcher.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.gui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PodcastFragmentTest {
    @Rule public AppHost host = new AppHost();

    /** The morning_brew feed as cached, without its newest episode. */
    private void cacheAnOlderFeed() throws Exception {
        // Needs a feed cached by an earlier load; otherwise xml holds no item to cut.
        String xml = Preferences.getXml(host.app, "morning_brew");
        int newest = xml.indexOf("<title>Espresso at dawn");
        // lastIndexOf finds the item holding Espresso at dawn; the text after its closing tag is
        // joined on, so three of the four episodes remain.
        Preferences.setXml(host.app, "morning_brew", xml.substring(0, xml.lastIndexOf("<item>", newest))
                + xml.substring(xml.indexOf("</item>", newest) + "</item>".length()));
    }

    @Test public void showsTheCachedFeedAtOnceThenTheFetchedOneOnPullToRefresh() throws Exception {
        AppHost.launchAndLoad(new Intent(), 4);
        cacheAnOlderFeed();
        Preferences.setETag(host.app, "morning_brew", "");
        // Unreachable while the tab opens, so the list can only come from the cache.
        Files.move(host.root.resolve("feeds/morning_brew.xml"), host.root.resolve("feeds/moved.xml"));

        // The feed file is moved away, so the first row can only come from the cached
        // three-episode feed.
        MainActivity activity = AppHost.launch(new Intent()).get();
        assertEquals("The perfect pour-over", AppHost.shownTitles(activity).get(0));

        Files.move(host.root.resolve("feeds/moved.xml"), host.root.resolve("feeds/morning_brew.xml"));
        // With the file back, the refresh fetches the full feed of four.
        AppHost.pullToRefresh(activity);
        AppHost.waitFor(() -> AppHost.shownTitles(activity).size() == 4);
        assertEquals("Espresso at dawn", AppHost.shownTitles(activity).get(0));
    }

    @Test public void aNewEpisodeShowsTheBadgeUntilClicked() throws Exception {
        MainActivity activity = AppHost.launchAndLoad(new Intent(), 4);
        // The new item goes before the first item, so it is the newest in the feed.
        host.addEpisode("morning_brew", "Fresh beans");
        AppHost.pullToRefresh(activity);
        AppHost.waitFor(() -> AppHost.shownTitles(activity).size() == 5);

        assertEquals("Fresh beans", AppHost.shownTitles(activity).get(0));
        View badge = AppHost.row(activity, 0, R.id.imageViewNew);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Only the episode added since the last load gets the badge.
        assertEquals(View.GONE, AppHost.row(activity, 1, R.id.imageViewNew).getVisibility());

        AppHost.row(activity, 0, R.id.linearLayoutContainer).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        // The click hides the badge and empties the set of new URLs stored in DbHelper.
        assertTrue(new DbHelper(host.app).getNewPodcastUrls().isEmpty());
    }

    @Test public void aFeedThatDoesNotParseGivesTheToastAndKeepsTheListToPlayFrom() throws Exception {
        MainActivity activity = AppHost.launchAndLoad(new Intent(), 4);
        // Removing the closing channel tag makes the feed fail to parse.
        host.editFeed("morning_brew", "</channel>", "");
        AppHost.pullToRefresh(activity);
        // The failure is reported by a toast, which the test waits for.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        // The four episodes already shown stay in the list.
        assertEquals(4, AppHost.shownTitles(activity).size());
        // A tap plays from the kept list.
        AppHost.row(activity, 0, R.id.linearLayoutContainer).performClick();
        AppHost.idle();
        assertEquals("Espresso at dawn", AppHost.panelTitle(activity));
    }

    @Test public void anUnchangedETagKeepsTheCachedFeed() throws Exception {
        AppHost.launchAndLoad(new Intent(), 4);
        // The ETag stored by the first load is kept, and the served file does not change.
        cacheAnOlderFeed();

        MainActivity activity = AppHost.launch(new Intent()).get();
        // The spinner stopping means the check with the server is done.
        AppHost.waitFor(() -> !((SwipeRefreshLayout) AppHost.currentList(activity).getParent()).isRefreshing());
        // The three cached episodes stay, so the unchanged feed was not fetched again.
        assertEquals(3, AppHost.shownTitles(activity).size());
    }

    @Test public void theDescriptionIconShowsTheDescription() {
        MainActivity activity = AppHost.launchAndLoad(new Intent(), 4);
        // The description icon opens a dialog whose message is the episode's description.
        AppHost.row(activity, 0, R.id.imageViewDescription).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("What the early baristas know.", message.getText().toString());
    }
}
