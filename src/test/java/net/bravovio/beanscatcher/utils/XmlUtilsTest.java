/*
 * Tests XmlUtils.getPodcastDataFromXml on hand-built RSS strings. Only items with both an
 * enclosure URL and a parsable pubDate are kept, newest first. An item image falls back to the
 * channel image, and the author comes from the plain author tag in either order. Text that is not
 * a complete feed gives null.
 */
package net.bravovio.beanscatcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.PodcastItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    private static String item(String inside) {
        return "<item>" + inside + "</item>";
    }

    @Test public void keepsItemsWithAudioAndADateNewestFirstWithTheirImageAndAuthor() {
        String date = "<pubDate>Thu, 10 Dec 2026 06:30:00 +0000</pubDate>";
        // Of five items only Old and New are kept: Undated has no date, Unparsed date cannot be
        // parsed, and Silent has no enclosure.
        PodcastData data = XmlUtils.getPodcastDataFromXml("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Beans</title><itunes:image href=\"http://host/channel.png\"/>"
                + item("<title>Old</title><author>A</author><itunes:author>B</itunes:author>"
                        + "<pubDate>Tue, 1 Dec 2026 06:30:00 +0000</pubDate><enclosure url=\"http://host/old.wav\"/>")
                + item("<title>New</title><itunes:author>B</itunes:author><author>A</author>"
                        + "<itunes:image href=\"http://host/new.png\"/>" + date + "<enclosure url=\"http://host/new.wav\"/>")
                + item("<title>Undated</title><enclosure url=\"http://host/undated.wav\"/>")
                + item("<title>Unparsed date</title><pubDate>yesterday</pubDate><enclosure url=\"http://host/bad.wav\"/>")
                + item("<title>Silent</title>" + date)
                + "</channel></rss>");

        assertEquals("Beans", data.name);
        assertEquals(2, data.podcastItems.size());
        // New (10 Dec) comes before Old (1 Dec) because of the date, not the order in the feed.
        PodcastItem newer = data.podcastItems.get(0);
        PodcastItem older = data.podcastItems.get(1);
        assertEquals("New", newer.title);
        assertEquals("http://host/new.png", newer.imageUrl);
        assertEquals("http://host/channel.png", older.imageUrl);
        // The plain author tag wins over itunes:author whether it comes before or after it.
        assertEquals("A", newer.author);
        assertEquals("A", older.author);
        // Each item points back to the PodcastData that holds it.
        assertSame(data, older.parent);
    }

    @Test public void givesNullForTextThatIsNoFeed() {
        assertNull(XmlUtils.getPodcastDataFromXml(null));
        assertNull(XmlUtils.getPodcastDataFromXml(""));
        // Unclosed tags give null instead of a partial result.
        assertNull(XmlUtils.getPodcastDataFromXml("<rss><channel>"));
        // A feed with no channel also gives null.
        assertNull(XmlUtils.getPodcastDataFromXml("<rss></rss>"));
    }
}
