/*
 * Records the audio URL of every episode that is in the newer feed XML but not the older one, and
 * finds a list index by item id. Both snapshots are parsed with XmlUtils, and episodes are matched
 * only by audio URL.
 */
package net.bravovio.beanscatcher.utils;

import android.content.Context;

import java.util.ArrayList;

import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.PodcastItem;
import net.bravovio.beanscatcher.database.DbHelper;

public class DataUtils {

    /**
     * Scans in list order and returns the zero-based index of the first matching id, or -1 when
     * none matches, including for an empty list.
     */
    public static int getPositionById(ArrayList<PodcastItem> podcastItems, int id) {
        int i = 0;

        for (PodcastItem podcastItem : podcastItems) {
            if (podcastItem.getId() == id) {
                return i;
            }
            i++;
        }

        return -1;
    }

    public static void insertNewPodcastsIntoDb(Context context, String oldXml, String newXml) {
        if (oldXml.length() == 0 || newXml.length() == 0) {
            return;
        }

        PodcastData oldPodcastData = XmlUtils.getPodcastDataFromXml(oldXml);
        PodcastData newPodcastData = XmlUtils.getPodcastDataFromXml(newXml);

        // If either snapshot fails to parse or has no channel, nothing is recorded.
        if (oldPodcastData != null && newPodcastData != null) {
            for (PodcastItem podcastItem : newPodcastData.podcastItems) {
                boolean oldItem = false;
                for (PodcastItem oldPodcastItem : oldPodcastData.podcastItems) {
                    // A changed title or date doesn't make an episode new; only a different audio
                    // URL does.
                    if (podcastItem.audioUrl.equals(oldPodcastItem.audioUrl)) {
                        oldItem = true;
                    }
                }
                if (!oldItem) {
                    DbHelper dbHelper = new DbHelper(context);
                    dbHelper.addNewPodcastUrl(podcastItem.audioUrl);
                }
            }
        }
    }

}
