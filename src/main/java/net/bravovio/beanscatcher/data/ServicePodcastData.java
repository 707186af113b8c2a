/*
 * Holds a position in a feed's episode list plus a start offset, which each successful move resets
 * to 0.
 */
package net.bravovio.beanscatcher.data;

public class ServicePodcastData {

    public String identifier;
    public PodcastData podcastData;
    private int currentNumber;
    public int startOffset;

    public ServicePodcastData(String identifier, PodcastData podcastData, int currentNumber, int startOffset) {
        this.identifier = identifier;
        this.podcastData = podcastData;
        this.currentNumber = currentNumber;
        this.startOffset = startOffset;
    }

    /**
     * Throws if the position is outside the list.
     */
    public PodcastItem getCurrentPodcast() {
        return podcastData.podcastItems.get(currentNumber);
    }

    public boolean next() {

        boolean result = false;

        // Moves toward index 0; at 0 returns false and keeps the offset.
        if (currentNumber > 0) {
            currentNumber--;
            startOffset = 0;
            result = true;
        }

        return result;
    }

    public boolean previous() {

        boolean result = false;

        // With 3 items, index 2 is the end, so this returns false.
        if (currentNumber < podcastData.podcastItems.size() - 1) {
            currentNumber++;
            startOffset = 0;
            result = true;
        }

        return result;
    }
}
