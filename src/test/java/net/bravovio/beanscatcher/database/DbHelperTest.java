/*
 * Builds a version 1 podcasts.db by hand, holding one new-episode URL in a table with a votes_name
 * column, then opens it through DbHelper, which the test expects to upgrade it. It checks that the
 * set of new URLs and the download queue each keep a URL only once.
 */
package net.bravovio.beanscatcher.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test public void upgradesAVersion1DatabaseAndKeepsEachUrlOnce() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("podcasts.db");
        file.getParentFile().mkdirs();
        // The file is written and closed before any DbHelper exists, so DbHelper finds an existing
        // version 1 database at its path.
        SQLiteDatabase version1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        version1.execSQL("CREATE TABLE new_podcasts(votes_name TEXT)");
        version1.execSQL("INSERT INTO new_podcasts VALUES ('http://host/a.wav')");
        version1.setVersion(1);
        version1.close();

        DbHelper dbHelper = new DbHelper(context);
        // a.wav is already in the version 1 row, so adding it again must leave one entry: the set
        // is exactly a.wav and b.wav.
        dbHelper.addNewPodcastUrl("http://host/a.wav");
        dbHelper.addNewPodcastUrl("http://host/b.wav");
        assertEquals(new HashSet<>(Arrays.asList("http://host/a.wav", "http://host/b.wav")), dbHelper.getNewPodcastUrls());

        dbHelper.addToDownloadQueue("deep_roast", "Deep Roast", "First", "http://host/a.wav");
        // Same URL, different title: the second entry is dropped and the first title stays.
        dbHelper.addToDownloadQueue("deep_roast", "Deep Roast", "Again", "http://host/a.wav");
        assertEquals(1, dbHelper.getDownloadQueue().size());
        assertEquals("First", dbHelper.getDownloadQueue().get(0).podcastTitle);
        dbHelper.removeFromDownloadQueue("http://host/a.wav");
        assertTrue(dbHelper.getDownloadQueue().isEmpty());
    }
}
