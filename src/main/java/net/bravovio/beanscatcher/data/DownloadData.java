/*
 * Plain holder for one download-queue row: identifier, name, title, audio URL.
 */
package net.bravovio.beanscatcher.data;

public class DownloadData {

    public String podcastIdentifier;
    public String podcastName;
    public String podcastTitle;
    public String podcastUrl;
}
