/*
 * Maps a podcast name and an audio file name to files in three external storage areas: the app's
 * own podcasts folder, a named folder under the shared public podcasts directory, and a podcasts
 * folder inside the app's external cache. Each area has matching exists and get helpers, and the
 * first two also have delete helpers. The get helpers create the podcast subfolder as they go, so
 * a caller can write straight to the returned File. The exists checks return false without
 * touching the disk when external storage is not mounted.
 */
package net.bravovio.beanscatcher.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import net.bravovio.beanscatcher.R;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    public static boolean isFileAvailable(Context context, String podcastName, String audioFileName) {
        boolean result = false;
        if (isExternalStorageWritable()) {
            File checkFile = new File(getExternalPodcastStorageDir(context), podcastName + File.separator + audioFileName);
            result = checkFile.exists();
        }
        return result;
    }

    public static boolean isPublicFileAvailable(Context context, String podcastName, String audioFileName) {
        boolean result = false;
        if (isExternalStorageWritable()) {
            File checkFile = new File(getExternalPodcastStoragePublicDir(context), podcastName + File.separator + audioFileName);
            result = checkFile.exists();
        }
        return result;
    }

    public static boolean isCachedFileAvailable(Context context, String podcastName, String audioFileName) {
        boolean result = false;
        if (isExternalStorageWritable()) {
            File checkFile = new File(getExternalCacheDir(context), podcastName + File.separator + audioFileName);
            result = checkFile.exists();
        }
        return result;
    }

    public static File getFile(Context context, String podcastName, String audioFileName) {
        File podcastDir = new File(getExternalPodcastStorageDir(context), podcastName);
        // The result of mkdirs is ignored; it is false when the folder already exists, which is
        // the normal case after the first download.
        podcastDir.mkdirs();
        return new File(podcastDir, audioFileName);
    }

    public static File getPublicFile(Context context, String podcastName, String audioFileName) {
        File publicDir = new File(getExternalPodcastStoragePublicDir(context), podcastName);
        publicDir.mkdirs();
        return new File(publicDir, audioFileName);
    }

    public static File getCachedFile(Context context, String podcastName, String audioFileName) {
        File podcastDir = new File(getExternalCacheDir(context), podcastName);
        podcastDir.mkdirs();
        return new File(podcastDir, audioFileName);
    }

    public static File getExternalCacheDir(Context context) {
        return new File(context.getExternalCacheDir(), Environment.DIRECTORY_PODCASTS);
    }

    private static File getExternalPodcastStorageDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
    }

    private static File getExternalPodcastStoragePublicDir(Context context) {
        // The folder name comes from a string resource, giving a path like public Podcasts
        // directory, then that name, then the podcast name, then the audio file.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), context.getString(R.string.public_podcast_folder_name));
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts as writable; media mounted read-only returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean deleteFile(Context context, String podcastName, String audioFileName) {
        File file = getFile(context, podcastName, audioFileName);
        // An already missing file counts as deleted, so a second delete still returns true;
        // getFile also creates the podcast folder if it is absent.
        return !file.exists() || file.delete();
    }

    public static boolean deletePublicFile(Context context, String podcastName, String audioFileName) {
        File file = getPublicFile(context, podcastName, audioFileName);
        return !file.exists() || file.delete();
    }

    public static boolean moveFile(File srcFile, File dstFile) {
        // File.renameTo reports failure by returning false rather than throwing, and it can fail
        // when source and target are on different filesystems.
        return srcFile.renameTo(dstFile);
    }

    public static void deleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are removed depth-first before their parent, because File.delete fails on a
            // directory that still has entries.
            for (File child : fileOrDirectory.listFiles()) {
                deleteDirectory(child);
            }
        }
        fileOrDirectory.delete();
    }

}
