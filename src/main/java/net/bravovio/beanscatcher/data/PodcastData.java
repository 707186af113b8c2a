/*
 * Holds one feed's metadata, with text fields defaulting to empty strings, plus its list of
 * episodes.
 */
package net.bravovio.beanscatcher.data;

import java.util.ArrayList;

public class PodcastData {

    public String name = "";
    public String link = "";
    public String description = "";
    public String imageUrl = "";

    public ArrayList<PodcastItem> podcastItems = new ArrayList<PodcastItem>();
}
