/*
 * One episode's fields, with a back-reference to its owning feed.
 */
package net.bravovio.beanscatcher.data;

import java.util.Date;

public class PodcastItem {

    public PodcastData parent;
    public String title = "";
    public String author = "";
    public String duration = "";
    public Date pubDate;
    public String description = "";
    public String imageUrl = "";
    public String audioUrl = "";
    public boolean isNew = false;


    /**
     * Equal audio URLs give equal ids; distinct URLs may collide.
     */
    public int getId() {
        return audioUrl.hashCode();
    }
}
