/*
 * Plays a queue of podcast episodes through one MediaPlayer, and keeps a media session and a
 * playback notification in step with it. Clients bind through LocalBinder, hand over the queue
 * with setServicePodcastData and a listener, then call preparePodcastItem; preparation is
 * asynchronous, and onPrepared seeks to the queue's start offset and starts playback if that was
 * requested. Play, pause, next and previous come in from bound clients, from notification buttons
 * (as intent actions in onStartCommand) and from media session callbacks, and all of them end in
 * the same methods. Those methods report to the listener, rebuild the notification and set the
 * session state. mIsPrepared gates toggling, and a seek made while paused waits in
 * mPositionChanged and mChangedPosition until the next start.
 */
package net.bravovio.beanscatcher.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.data.PodcastItem;
import net.bravovio.beanscatcher.data.ServicePodcastData;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.gui.activities.MainActivity;
import net.bravovio.beanscatcher.utils.FileUtils;

/**
 * Acts as its own MediaPlayer listener, so preparation, completion and buffering events arrive on
 * the methods below.
 */
public class SimpleMediaPlaybackService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = SimpleMediaPlaybackService.class.getSimpleName();
    /**
     * One id for every notification call (startForeground, notify, cancel and the Picasso
     * thumbnail updates), so each one replaces the same single notification.
     */
    private static final int NOTIFICATION_ID = SimpleMediaPlaybackService.class.getSimpleName().hashCode();

    private MediaPlayer mMediaPlayer;
    private MediaSessionCompat mMediaSession;
    private PlaybackStateCompat.Builder mPlaybackStateBuilder;

    /**
     * Bound clients get this instance back and call its public methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until a client calls setServicePodcastData. Most entry points return early on null, but
     * preparePodcastItem, onPrepared and updateMediaSessionArt read it directly, so it must be set
     * before preparing.
     */
    private ServicePodcastData mServicePodcastData;

    private NotificationManager mNotifyManager;

    /**
     * Recorded by preparePodcastItem and read later in onPrepared, because prepareAsync finishes
     * on a later callback.
     */
    private boolean mStartImmediately;
    /**
     * False from reset until onPrepared. While it is false, playPauseToggle ignores calls, so a
     * toggle during preparation does nothing.
     */
    private boolean mIsPrepared;
    /**
     * Holds a seek requested while not playing: mChangedPosition keeps the 0 to 100 percentage,
     * and playPauseToggle applies it and clears the flag the next time it starts playback.
     */
    private boolean mPositionChanged;
    private int mChangedPosition;
    /**
     * Set by getDataSource on each preparation; when true, onPrepared reports secondary progress
     * -1 because a local file has no buffering to show.
     */
    private boolean isDataSourceOnSD;

    /**
     * Strings handed to the listener's onPlaybackStateChanged.
     */
    public final static String PLAYBACK_STATE_PLAY = "PLAYBACK_STATE_PLAY";
    public final static String PLAYBACK_STATE_PAUSE = "PLAYBACK_STATE_PAUSE";
    public final static String PLAYBACK_STATE_END = "PLAYBACK_STATE_END";

    /**
     * Created with the looper of the thread that constructs the service (the main thread for an
     * Android service); it carries the once-a-second progress chain, and onDestroy drops all its
     * pending callbacks.
     */
    private final Handler mProgressUpdateHandler = new Handler();
    private OnMediaStateChangedListener mOnMediaStateChangedListener;
    /**
     * Kept in a field so it stays reachable while Picasso loads, since Picasso holds targets only
     * weakly.
     */
    private Target mLockScreenArtTarget;

    /**
     * Actions put on the notification's service intents and dispatched by handleIntentAction; each
     * PendingIntent uses its action's hashCode as the request code.
     */
    public static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_PREV = "ACTION_PREV";
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

    // Callbacks
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Order matters: the seek to startOffset comes before any start, so playback begins at the
        // offset, and the listener sees the position after that seek.
        Log.d(TAG, "onPrepared");
        // Each successful preparation drops the episode's audio URL through removeNewPodcastUrl.
        DbHelper databaseHelper = new DbHelper(this);
        databaseHelper.removeNewPodcastUrl(mServicePodcastData.getCurrentPodcast().audioUrl);
        mIsPrepared = true;
        mMediaPlayer.seekTo(mServicePodcastData.startOffset);
        if (mOnMediaStateChangedListener != null) {
            mOnMediaStateChangedListener.onProgressChanged(
                    mMediaPlayer.getCurrentPosition(),
                    mMediaPlayer.getDuration());
            mOnMediaStateChangedListener.onPodcastItemChanged(mServicePodcastData.getCurrentPodcast());

            if (isDataSourceOnSD) {
                mOnMediaStateChangedListener.onSecondaryProgressChanged(-1);
            }
        }
        // The session state is PLAYING and offers PAUSE but not PLAY, so controllers show a pause
        // control; the notification is built after start(), so it gets the pause icon.
        if (mStartImmediately) {
            mp.start();
            startSeekBarProgressUpdater();
            updateNotification(true);
            mMediaSession.setPlaybackState(
                    mPlaybackStateBuilder
                            .setState(PlaybackStateCompat.STATE_PLAYING,
                                    getCurrentItemPosition(), 1.0f)
                            .setActions(PlaybackStateCompat.ACTION_STOP |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                            .build());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() returns false at the end of the queue. Otherwise the next item is prepared to
        // start at once, and preparePodcastItem itself sends PLAY to the listener.
        if (mServicePodcastData.next()) {
            preparePodcastItem(true);
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPodcastItemChanged(
                        mServicePodcastData.getCurrentPodcast());
            }
        } else {
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.
                        onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
            }
            // At the end of the queue the notification leaves foreground but stays posted, with
            // the play icon, since the player is no longer playing.
            updateNotification(false);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // MediaPlayer reports the percentage of the stream buffered, 0 to 100.
        if (mOnMediaStateChangedListener != null) {
            mOnMediaStateChangedListener.onSecondaryProgressChanged(percent);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // When a client unbinds and nothing is playing, the service stops itself. While playing,
        // it stays alive because updateNotification(true) also started it with startService.
        if (!mMediaPlayer.isPlaying()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The player must exist before initMusicPlayer registers listeners on it, and the art
        // target before any preparation can load into it.
        super.onCreate();
        mNotifyManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mMediaPlayer = new MediaPlayer();
        mPlaybackStateBuilder = new PlaybackStateCompat.Builder();
        initMediaSessionArtTarget();
        initMusicPlayer();
        initMediaSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Notification buttons arrive here with an action; the action-less intent sent by
        // updateNotification(true) only keeps the service started and is ignored.
        if (intent != null && intent.getAction() != null) {
            handleIntentAction(intent.getAction());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mNotifyManager.cancel(NOTIFICATION_ID);
        mProgressUpdateHandler.removeCallbacksAndMessages(null);
        // The position is read and saved before release(), because the player cannot be queried
        // after it is released.
        int position = mMediaPlayer.getCurrentPosition();
        Preferences.setPreviousPosition(this, position);
        mMediaPlayer.release();
        mMediaSession.release();
        super.onDestroy();
    }

    /**
     * Builds the session that lock screens and media buttons talk to; its callbacks feed the same
     * toggle, next and previous logic as the notification buttons.
     */
    private void initMediaSession() {
        Intent mediaPlayerIntent = new Intent(this, MainActivity.class);
        mediaPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mediaPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Same MainActivity target and request code 0 as the notification's content intent, so
        // both resolve to one PendingIntent whose extras FLAG_UPDATE_CURRENT replaces.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, mediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCallback());
        mMediaSession.setSessionActivity(pi);
    }

    private void initMediaSessionArtTarget() {
        // On success the session metadata is replaced by one holding only the two bitmap keys; a
        // failed load or placeholder leaves the earlier metadata as it is.
        mLockScreenArtTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                        .build();

                mMediaSession.setMetadata(metadata);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

        };
    }

    /**
     * Asks Picasso for the episode image scaled to the full display size in pixels; the bitmap
     * arrives later in mLockScreenArtTarget.
     */
    private void updateMediaSessionArt() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Picasso.with(this)
                .load(mServicePodcastData.getCurrentPodcast().imageUrl)
                .resize(width, height)
                .into(mLockScreenArtTarget);
    }

    public void initMusicPlayer() {
        // A partial wake lock keeps the CPU running during playback with the screen off;
        // MediaPlayer takes and releases it around playback.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Can be called in any player state: reset() returns the player to idle, where setDataSource
     * is allowed, and clears the prepared flag until onPrepared runs again.
     */
    public void preparePodcastItem(boolean startImmediately) {
        this.mStartImmediately = startImmediately;
        mMediaSession.setActive(true);
        mMediaPlayer.reset();
        mIsPrepared = false;
        PodcastItem podcastItem = mServicePodcastData.getCurrentPodcast();
        // This also sets isDataSourceOnSD, to whether a downloaded copy exists.
        String dataSource = getDataSource(mServicePodcastData.identifier, podcastItem);
        try {
            mMediaPlayer.setDataSource(dataSource);
        } catch (Exception e) {
            Log.e(TAG, "preparePodcastItem", e);
            // Without a data source the player cannot prepare, so listeners are told it is paused.
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
            }
            return;
        }
        // Returns at once; onPrepared finishes the job, and the artwork load and the PLAY notice
        // below run before preparation ends.
        mMediaPlayer.prepareAsync();
        updateMediaSessionArt();
        if (startImmediately && mOnMediaStateChangedListener != null) {
            mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PLAY);
        }
    }

    /**
     * Does nothing until the current item is prepared. Each branch reports to the listener,
     * refreshes the notification and sets the matching session state.
     */
    public void playPauseToggle() {
        if (mServicePodcastData == null || mMediaPlayer == null || !mIsPrepared) return;

        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PLAY);
            }
            if (mPositionChanged) {
                // The pending percentage becomes milliseconds, with the division done first: for a
                // 250,000 ms duration and 40, 250000 / 100 = 2500, times 40 = 100,000 ms.
                int seekTo = mMediaPlayer.getDuration() / 100 * mChangedPosition;
                mMediaPlayer.seekTo(seekTo);
                mPositionChanged = false;
            }
            updateNotification(true);
            startSeekBarProgressUpdater();
            mMediaSession.setPlaybackState(
                    mPlaybackStateBuilder
                            .setState(PlaybackStateCompat.STATE_PLAYING,
                                    getCurrentItemPosition(), 1.0f)
                            .setActions(PlaybackStateCompat.ACTION_STOP |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                            .build());
        } else {
            mMediaPlayer.pause();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
            }
            updateNotification(false);
            // Paused state offers PLAY instead of PAUSE; since onPlay and onPause both toggle, a
            // controller's button always flips the current state.
            mMediaSession.setPlaybackState(
                    mPlaybackStateBuilder
                            .setState(PlaybackStateCompat.STATE_PAUSED,
                                    getCurrentItemPosition(), 1.0f)
                            .setActions(PlaybackStateCompat.ACTION_STOP |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                            .build());
        }
    }

    public void setOnMediaStateChangedListener(
            OnMediaStateChangedListener onMediaStateChangedListener) {
        this.mOnMediaStateChangedListener = onMediaStateChangedListener;
    }

    /**
     * Only stores the queue; nothing plays until preparePodcastItem is called.
     */
    public void setServicePodcastData(ServicePodcastData servicePodcastData) {
        mServicePodcastData = servicePodcastData;
    }

    public ServicePodcastData getServicePodcastData() {
        return mServicePodcastData;
    }

    /**
     * With no queue, every action, even play/pause, stops the service; an action that matches no
     * case is ignored.
     */
    private void handleIntentAction(String action) {
        if (mServicePodcastData == null || mMediaPlayer == null) {
            stopSelf();
        } else {
            switch (action) {
                case ACTION_PLAY_PAUSE:
                    playPauseToggle();
                    break;
                case ACTION_NEXT:
                    playNext();
                    break;
                case ACTION_PREV:
                    playPrev();
                    break;
                case ACTION_STOP_SERVICE:
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Prefers a downloaded copy: first the private file, then the public one, both found by the
     * file name guessed from the URL. With neither, the URL itself is returned and streamed.
     */
    private String getDataSource(String podcastKey, PodcastItem podcastItem) {
        String dataSource = podcastItem.audioUrl;
        String fileName = URLUtil.guessFileName(dataSource, null, null);

        // If file is available on SD card
        // get file from SD card
        // else get file web path
        if (FileUtils.isFileAvailable(this, podcastKey, fileName)) {
            File file = FileUtils.getFile(this, podcastKey, fileName);
            dataSource = file.getAbsolutePath();
            isDataSourceOnSD = true;
        } else if (FileUtils.isPublicFileAvailable(this, podcastKey, fileName)) {
            File file = FileUtils.getPublicFile(this, podcastKey, fileName);
            dataSource = file.getAbsolutePath();
            isDataSourceOnSD = true;
        } else {
            isDataSourceOnSD = false;
        }

        return dataSource;
    }

    /**
     * Both read the player directly, so they are meaningful only once onPrepared has run for the
     * current item.
     */
    public int getCurrentItemDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getCurrentItemPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    // Progress to be 0 to 100
    public void setSeekBarProgress(int progress) {
        if (mServicePodcastData == null || mMediaPlayer == null) return;

        // Same arithmetic as the deferred seek: a 600,000 ms episode and progress 25 give 6000 *
        // 25 = 150,000 ms. When not playing, only the percentage is stored, for playPauseToggle.
        int seekTo = mMediaPlayer.getDuration() / 100 * progress;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(seekTo);
        } else {
            mChangedPosition = progress;
            mPositionChanged = true;
        }
    }

    /**
     * Reports progress, then posts itself to run again in 1000 ms. The chain ends on the first run
     * that finds the player not playing, and onDestroy also clears it.
     */
    private void startSeekBarProgressUpdater() {
        if (mMediaPlayer.isPlaying()) {
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onProgressChanged(
                        mMediaPlayer.getCurrentPosition(),
                        mMediaPlayer.getDuration());
            }
            Runnable runnable = new Runnable() {
                public void run() {
                    startSeekBarProgressUpdater();
                }
            };
            mProgressUpdateHandler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Keeps the current play state: a playing item hands off to the next one, which starts when
     * prepared. When paused, it is only prepared and the notification drops out of foreground. At
     * the end of the queue nothing changes.
     */
    public void playNext() {
        if (mServicePodcastData != null && mMediaPlayer != null) {
            boolean hasNext = mServicePodcastData.next();
            if (hasNext) {
                if (mMediaPlayer.isPlaying()) {
                    preparePodcastItem(true);
                } else {
                    preparePodcastItem(false);
                    updateNotification(false);
                }
                if (mOnMediaStateChangedListener != null) {
                    mOnMediaStateChangedListener.onPodcastItemChanged(
                            mServicePodcastData.getCurrentPodcast());
                }
            }
        }
    }

    /**
     * Mirrors playNext, moving back with previous(); nothing changes when there is no earlier
     * item.
     */
    public void playPrev() {
        boolean hasPrev;
        if (mServicePodcastData != null && mMediaPlayer != null) {
            hasPrev = mServicePodcastData.previous();

            if (hasPrev) {
                if (mMediaPlayer.isPlaying()) {
                    preparePodcastItem(true);
                } else {
                    preparePodcastItem(false);
                    updateNotification(false);
                }
                if (mOnMediaStateChangedListener != null) {
                    mOnMediaStateChangedListener.onPodcastItemChanged(
                            mServicePodcastData.getCurrentPodcast());
                }
            }
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * Returns the running service itself, which works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public SimpleMediaPlaybackService getService() {
            return SimpleMediaPlaybackService.this;
        }
    }

    /**
     * The compat callback turns media button key events into the calls below; play and pause both
     * toggle, relying on the session state offering only the one that fits.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.d(TAG, "onMediaButtonEvent");
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
            super.onPlay();
            playPauseToggle();
        }

        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
            super.onPause();
            playPauseToggle();
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "onSkipToNext");
            super.onSkipToNext();
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious");
            super.onSkipToPrevious();
            playPrev();
        }

        @Override
        public void onSeekTo(long pos) {
            Log.d(TAG, "onSeekTo");
            super.onSeekTo(pos);

            // pos is in milliseconds; a position at or beyond the duration is ignored, and any
            // other is cast to int for MediaPlayer.
            if (pos < mMediaPlayer.getDuration()) {
                mMediaPlayer.seekTo((int) pos);
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            super.onStop();
            // stopSelf ends the service only once no clients remain bound.
            stopSelf();
        }
    }

    /**
     * Rebuilds the whole notification each time, with a compact and an expanded custom layout.
     * foreground true puts it in foreground; false posts it as an ordinary notification, which can
     * then be swiped away.
     */
    public void updateNotification(boolean foreground) {
        if (mServicePodcastData == null || mMediaPlayer == null) return;

        Intent mediaPlayerIntent = new Intent(this, MainActivity.class);
        // The queue's identifier goes with the tap intent so MainActivity can open the same
        // podcast.
        mediaPlayerIntent.putExtra(DownloadService.EXTRA_IDENTIFIER,
                mServicePodcastData.identifier);
        mediaPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mediaPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(
                this, 0, mediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playPauseIntent = new Intent(this, SimpleMediaPlaybackService.class);
        playPauseIntent.setAction(ACTION_PLAY_PAUSE);
        PendingIntent playPausePI = PendingIntent.getService(
                this, ACTION_PLAY_PAUSE.hashCode(), playPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(this, SimpleMediaPlaybackService.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent nextPI = PendingIntent.getService(
                this, ACTION_NEXT.hashCode(), nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent prevIntent = new Intent(this, SimpleMediaPlaybackService.class);
        prevIntent.setAction(ACTION_PREV);
        PendingIntent prevPI = PendingIntent.getService(
                this, ACTION_PREV.hashCode(), prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopServiceIntent = new Intent(this, SimpleMediaPlaybackService.class);
        stopServiceIntent.setAction(ACTION_STOP_SERVICE);
        PendingIntent stopServicePI = PendingIntent.getService(
                this, ACTION_STOP_SERVICE.hashCode(), stopServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int playPauseRes;

        // The icon follows the player's actual state at build time, so callers must call start()
        // or pause() first.
        if (mMediaPlayer.isPlaying()) {
            playPauseRes = R.drawable.ic_pause_circle_outline_white_48dp;
        } else {
            playPauseRes = R.drawable.ic_play_circle_outline_white_48dp;
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);

        notificationBuilder
                .setContentTitle(mServicePodcastData.podcastData.name)
                .setContentText(mServicePodcastData.getCurrentPodcast().title)
                .setContentIntent(mainActivityPendingIntent)
                .setDeleteIntent(stopServicePI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent));

        RemoteViews notificationTemplate = new RemoteViews(getPackageName(),
                R.layout.notification_control);
        notificationTemplate.setTextViewText(R.id.textViewPodcast,
                mServicePodcastData.podcastData.name);
        notificationTemplate.setTextViewText(R.id.textViewTitle,
                mServicePodcastData.getCurrentPodcast().title);
        notificationTemplate.setImageViewResource(
                R.id.imageViewPlay, playPauseRes);
        notificationTemplate.setOnClickPendingIntent(R.id.imageViewPlay,
                playPausePI);

        notificationBuilder.setContent(notificationTemplate);

        RemoteViews notificationTemplateBig = new RemoteViews(getPackageName(),
                R.layout.notification_control_big);
        notificationTemplateBig.setTextViewText(R.id.textViewPodcast,
                mServicePodcastData.podcastData.name);
        notificationTemplateBig.setTextViewText(R.id.textViewTitle,
                mServicePodcastData.getCurrentPodcast().title);
        notificationTemplateBig.setImageViewResource(
                R.id.imageViewPlay, playPauseRes);
        notificationTemplateBig.setImageViewResource(
                R.id.imageViewPrev, R.drawable.ic_skip_previous_white_24dp);
        notificationTemplateBig.setImageViewResource(
                R.id.imageViewNext, R.drawable.ic_skip_next_white_24dp);
        notificationTemplateBig.setOnClickPendingIntent(R.id.imageViewPlay,
                playPausePI);
        notificationTemplateBig.setOnClickPendingIntent(R.id.imageViewPrev,
                prevPI);
        notificationTemplateBig.setOnClickPendingIntent(R.id.imageViewNext,
                nextPI);

        notificationBuilder.setCustomBigContentView(notificationTemplateBig);

        Notification notification = notificationBuilder.build();

        if (foreground) {
            Intent serviceIntent = new Intent(this, SimpleMediaPlaybackService.class);
            // Starting the service makes it outlive its clients, so onUnbind's stop check no
            // longer ends playback.
            startService(serviceIntent);
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // From Lollipop on, the notification is kept while leaving foreground and then
            // updated; on older versions it is removed and posted again through notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopForeground(false);
            } else {
                stopForeground(true);
            }
            mNotifyManager.notify(NOTIFICATION_ID, notification);
        }

        int h = getResources()
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int w = getResources()
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

        // Thumbnails load asynchronously into each layout, and Picasso posts the notification
        // again under NOTIFICATION_ID once each image arrives.
        Picasso.with(this)
                .load(mServicePodcastData.getCurrentPodcast().imageUrl)
                .resize(w, h)
                .into(notificationTemplate, R.id.imageViewThumbnail, NOTIFICATION_ID, notification);

        h = getResources()
                .getDimensionPixelSize(R.dimen.notification_big_icon_height);
        w = getResources()
                .getDimensionPixelSize(R.dimen.notification_big_icon_width);

        Picasso.with(this)
                .load(mServicePodcastData.getCurrentPodcast().imageUrl)
                .resize(w, h)
                .into(notificationTemplateBig, R.id.imageViewThumbnail, NOTIFICATION_ID, notification);
    }

    /**
     * Positions and durations are in milliseconds. Secondary progress is the buffered percentage,
     * or -1 for a local file, and playback states are the PLAYBACK_STATE strings.
     */
    public interface OnMediaStateChangedListener {
        void onProgressChanged(int position, int duration);

        void onSecondaryProgressChanged(int progress);

        void onPlaybackStateChanged(String playbackState);

        void onPodcastItemChanged(PodcastItem podcastItem);
    }

}
