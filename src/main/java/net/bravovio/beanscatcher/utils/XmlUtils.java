/*
 * Downloads podcast RSS feeds over HTTP and turns them into PodcastData holding a list of
 * PodcastItem episodes. getXmlFromUrl fetches a feed as one string. hasNewETag sends a HEAD
 * request and compares the reply with a tag stored per feed name to decide whether a download is
 * worthwhile. getPodcastDataFromXml parses the string with a DOM parser, reads channel fields,
 * then builds one episode from each item element, keeping the episodes newest first. Network and
 * parse failures are logged and become an empty string or a null result instead of exceptions.
 */
package net.bravovio.beanscatcher.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.PodcastItem;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
    private static final String TAG = XmlUtils.class.getSimpleName();

    /**
     * Returns null for null or empty input, for XML that fails to parse, and for a document with
     * no channel element.
     */
    public static PodcastData getPodcastDataFromXml(String podcastXml) {
        PodcastData podcastData = null;
        if (podcastXml != null && podcastXml.length() != 0) {
            Document document = getDocumentFromXml(podcastXml);
            podcastData = getPodcastDataFromDocument(document);
        }
        return podcastData;
    }

    public static String getXmlFromUrl(String address) {
        // Stays empty when the address is malformed, the connection cannot be opened or the read
        // fails, so callers get "" rather than an exception.
        String xmlString = "";
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            Log.e(TAG, "getXmlFromUrl", e);
        }
        if (url != null) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                Log.e(TAG, "getXmlFromUrl", e);
            }
            if (urlConnection != null) {
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    xmlString = convertInputStreamToString(in);
                } catch (IOException e) {
                    Log.e(TAG, "getXmlFromUrl", e);
                } finally {
                    // Runs after a read error too, so the connection is released on every path
                    // that opened it.
                    urlConnection.disconnect();
                }
            }
        }
        return xmlString;
    }

    /**
     * The new ETag is stored before the feed is downloaded, so a caller whose download then fails
     * clears it again, or the feed would not be fetched until the server tag changes. An empty tag
     * is treated as unchanged, and getETag returns one on a bad address or I/O error.
     */
    public static boolean hasNewETag(Context context, String name, String address) {
        String oldETag = Preferences.getETag(context, name);
        String newETag = getETag(address);
        if (newETag != null) {
            // Example: a stored tag of "abc" with a server tag of "abc" returns false and saves
            // nothing, while a server tag of "def" saves "def" and returns true.
            if (oldETag.equals(newETag) || newETag.length() == 0) {
                return false;
            }
            Preferences.setETag(context, name, newETag);
        }
        // if newETag is null, the server sent no ETag header.
        // In that case always return true and attempt to download the feed
        return true;
    }

    /**
     * Returns the ETag header from a HEAD request: null when the response lacks the header, ""
     * when the address is malformed or the request throws.
     */
    private static String getETag(String address) {
        String result = "";
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            Log.e(TAG, "getETag", e);
        }
        if (url != null) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                // HEAD asks only for headers, so the tag can be checked without downloading the
                // feed body.
                urlConnection.setRequestMethod("HEAD");
                result = urlConnection.getHeaderField("ETag");
            } catch (IOException e) {
                Log.e(TAG, "getETag", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return result;
    }

    private static String convertInputStreamToString(InputStream is) throws IOException {
        // InputStreamReader here uses the platform default charset, not the encoding named in the
        // XML declaration.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        String allLines = "";
        while ((line = bufferedReader.readLine()) != null) {
            // readLine strips line terminators and lines are joined with no separator, so text
            // split across lines is glued together; "a" then "b" becomes "ab".
            allLines += line;
        }
        is.close();
        return allLines;
    }

    private static Document getDocumentFromXml(String podcastXml) {
        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // With external general and parameter entities turned off, the parser neither fetches
            // nor inlines outside resources that the feed refers to; a parser without these
            // features is used with its defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            // The XML is read from a StringReader, so the string's characters are used as they are
            // and an encoding in the XML declaration doesn't re-decode them.
            inputSource.setCharacterStream(new StringReader(podcastXml));
            document = db.parse(inputSource);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e(TAG, "getDocumentFromXml", e);
        }
        return document;
    }

    private static PodcastData getPodcastDataFromDocument(Document document) {
        PodcastData podcastData;
        if (document == null) {
            podcastData = null;
        } else {
            podcastData = new PodcastData();
            // Only the first channel element supplies channel fields; a document without one
            // yields null.
            Node rssNode = document.getElementsByTagName("channel").item(0);
            if (rssNode == null) {
                podcastData = null;
            } else {
                NodeList rssNodeChildes = rssNode.getChildNodes();

                // Only direct children of channel are scanned here, so the title and description
                // inside item elements never overwrite the channel's own.
                for (int i = 0; i < rssNodeChildes.getLength(); i++) {
                    Node childNode = rssNodeChildes.item(i);
                    String nodeName = childNode.getNodeName();

                    switch (nodeName) {
                        case "title":
                            podcastData.name = childNode.getTextContent();
                            break;
                        case "link":
                            podcastData.link = childNode.getTextContent();
                            break;
                        case "description":
                            podcastData.description = childNode.getTextContent();
                            break;
                        case "image":
                            NodeList imageNodeChildes = childNode.getChildNodes();
                            for (int k = 0; k < imageNodeChildes.getLength(); k++) {
                                Node imageChild = imageNodeChildes.item(k);
                                // The first url child of image wins and stops the inner scan.
                                if (imageChild.getNodeName().equals("url")) {
                                    podcastData.imageUrl = imageChild.getTextContent();
                                    break;
                                }
                            }
                            break;
                        case "itunes:image":
                            // itunes:image fills imageUrl only while it is still empty, so an
                            // earlier image element takes priority; if itunes:image comes first, a
                            // later image element still overwrites it.
                            if (podcastData.imageUrl.length() == 0) {
                                NamedNodeMap namedNodeMap = childNode.getAttributes();
                                Node hrefNode = namedNodeMap.getNamedItem("href");
                                podcastData.imageUrl = hrefNode.getNodeValue();
                            }
                            break;
                    }

                }

                // getElementsByTagName searches the whole document, so every item element is
                // collected in document order, not only those under the first channel.
                NodeList itemNodes = document.getElementsByTagName("item");
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    PodcastItem podcastItem = new PodcastItem();

                    Node itemNode = itemNodes.item(j);
                    NodeList itemNodeChildes = itemNode.getChildNodes();

                    for (int i = 0; i < itemNodeChildes.getLength(); i++) {
                        Node itemChildNode = itemNodeChildes.item(i);
                        String nodeName = itemChildNode.getNodeName();
                        switch (nodeName) {
                            case "title":
                                podcastItem.title = itemChildNode.getTextContent();
                                break;
                            case "itunes:author":
                                // author always overwrites, while itunes:author only fills an
                                // empty author, so author wins in either order: itunes:author "A"
                                // then author "B" gives "B", and author "B" then itunes:author "A"
                                // also gives "B".
                                if (podcastItem.author.length() == 0)
                                    podcastItem.author = itemChildNode.getTextContent();
                                break;
                            case "author":
                                podcastItem.author = itemChildNode.getTextContent();
                                break;
                            case "itunes:duration":
                                podcastItem.duration = itemChildNode.getTextContent();
                                break;
                            case "pubDate":
                                String pubDateString = itemChildNode.getTextContent();
                                // The pattern expects a weekday name, day, month name, year,
                                // 24-hour time and a numeric zone offset; the English locale lets
                                // day and month names parse whatever the device language is.
                                DateFormat podcastDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                                Date pubDate = null;
                                try {
                                    pubDate = podcastDateFormat.parse(pubDateString);
                                } catch (ParseException e) {
                                    Log.e(TAG, "getPodcastDataFromDocument", e);
                                }
                                // A date that fails to parse leaves pubDate null, which drops the
                                // item in the check below.
                                podcastItem.pubDate = pubDate;
                                break;
                            case "description":
                                podcastItem.description = itemChildNode.getTextContent();
                                break;
                            case "image":
                                NodeList imageNodeChildes = itemChildNode.getChildNodes();
                                for (int k = 0; k < imageNodeChildes.getLength(); k++) {
                                    Node imageChild = imageNodeChildes.item(k);
                                    if (imageChild.getNodeName().equals("url")) {
                                        podcastItem.imageUrl = imageChild.getTextContent();
                                        break;
                                    }
                                }
                                break;
                            case "itunes:image":
                                if (podcastItem.imageUrl.length() == 0) {
                                    NamedNodeMap namedNodeMap = itemChildNode.getAttributes();
                                    Node hrefNode = namedNodeMap.getNamedItem("href");
                                    podcastItem.imageUrl = hrefNode.getNodeValue();
                                }
                                break;
                            case "enclosure":
                                NamedNodeMap namedNodeMap = itemChildNode.getAttributes();
                                Node urlNode = namedNodeMap.getNamedItem("url");
                                // The enclosure's url attribute becomes the audio URL, which
                                // DataUtils also uses to tell old episodes from new ones.
                                podcastItem.audioUrl = urlNode.getNodeValue();
                                break;
                        }
                    }

                    if (podcastItem.imageUrl.length() == 0) {
                        // An item with no image of its own takes the channel image, which is fully
                        // known here because the channel children were all read first.
                        podcastItem.imageUrl = podcastData.imageUrl;
                    }
                    podcastItem.parent = podcastData;

                    // Items that lack an audio URL or a parsed date are left out, so the
                    // comparator below never sees a null pubDate.
                    if (podcastItem.audioUrl.length() > 0 && podcastItem.pubDate != null) {
                        podcastData.podcastItems.add(podcastItem);
                    }
                }

                // newest items first
                Collections.sort(podcastData.podcastItems, new Comparator<PodcastItem>() {
                    @Override
                    public int compare(PodcastItem o1, PodcastItem o2) {
                        // The arguments are reversed so that later dates compare as smaller and
                        // sort first.
                        return o2.pubDate.compareTo(o1.pubDate);
                    }
                });
            }
        }
        return podcastData;
    }

}
