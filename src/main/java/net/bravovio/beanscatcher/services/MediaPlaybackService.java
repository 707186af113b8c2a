/*
 * Plays podcast episodes with a MediaPlayer, using a locally saved audio file when one exists and
 * otherwise streaming the item's URL. It reports state to one bound client through
 * OnMediaStateChangedListener, to a MediaSessionCompat for lock-screen and media-button control,
 * and to a notification with play, next and previous buttons. A client binds through LocalBinder
 * and must call setServicePodcastData before preparePodcastItem, because preparation reads the
 * current item without a null check. prepareAsync leads to onPrepared, which seeks to the start
 * offset and may start playback; while playing, a one-second loop reports progress and saves the
 * position. Notification buttons come back as intents through onStartCommand, and session
 * callbacks reach the same play, next and previous methods.
 */
package net.bravovio.beanscatcher.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.Toast;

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
import net.bravovio.beanscatcher.utils.NetworkUtils;

/**
 * The service registers itself as the player's prepared, completion and buffering listener in
 * initMusicPlayer.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Sent to onPlaybackStateChanged when playback starts, or when a prepared item is set to start
     * on its own.
     */
    public static final String PLAYBACK_STATE_PLAY = "PLAYBACK_STATE_PLAY";
    /**
     * Sent when playback pauses, or when an item cannot be prepared or the queue cannot continue.
     */
    public static final String PLAYBACK_STATE_PAUSE = "PLAYBACK_STATE_PAUSE";
    public static final String PLAYBACK_STATE_END = "PLAYBACK_STATE_END";

    private static final String TAG = MediaPlaybackService.class.getSimpleName();
    /**
     * String.hashCode is fixed for a given string, so the ID is the same on every run. The
     * foreground notification, the posted notification, the cancel in onDestroy and Picasso's
     * thumbnail updates all use it, so they all act on one notification.
     */
    private static final int NOTIFICATION_ID = TAG.hashCode();

    /**
     * These actions come back through onStartCommand from the notification's PendingIntents and
     * are dispatched in handleIntentAction.
     */
    public static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_PREV = "ACTION_PREV";
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Runs the one-second progress loop. onDestroy clears every pending callback on it, so no tick
     * reaches the player after it is released.
     */
    private final Handler mProgressUpdateHandler = new Handler();

    private MediaPlayer mMediaPlayer;
    /**
     * Set to false in preparePodcastItem and to true in onPrepared; while it is false,
     * playPauseToggle ignores calls.
     */
    private boolean mIsPrepared;
    /**
     * Holds the preparePodcastItem argument until the asynchronous onPrepared callback decides
     * whether to start.
     */
    private boolean mStartImmediately;
    private ServicePodcastData mServicePodcastData;
    /**
     * Set only as a side effect of getDataSource. It is true when the app-private or public copy
     * of the file was found, so callers must run getDataSource before they read it.
     */
    private boolean mIsDataSourceOnSD;
    /**
     * Holds a seek requested while the player was not playing; playPauseToggle applies it the next
     * time it starts playback.
     */
    private boolean mPositionChanged;
    /**
     * A seek-bar percentage from 0 to 100, not milliseconds.
     */
    private int mChangedPosition;
    /**
     * Counts progress ticks between position saves. The check is `mSavePositionUpdate++ > 3`, so
     * values 0 to 3 fail and the fifth tick (value 4) saves and resets, which is about every five
     * seconds.
     */
    private int mSavePositionUpdate;
    /**
     * Set on the first progress tick while playing. It lets onDestroy save a position only if this
     * service actually played something.
     */
    private boolean mMediaPlayerWasStarted;

    private OnMediaStateChangedListener mOnMediaStateChangedListener;

    private NotificationManager mNotifyManager;

    // Callback when the headphones are unplugged
    private BroadcastReceiver mAudioIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The check matters because playPauseToggle would otherwise start a paused player
                // when the audio becomes noisy.
                if (mMediaPlayer.isPlaying()) {
                    playPauseToggle();
                }
            }
        }
    };

    private MediaSessionCompat mMediaSession;
    private PlaybackStateCompat.Builder mPlaybackStateBuilder;
    /**
     * Kept in a field because Picasso holds a Target only weakly; a local Target could be
     * collected before the image arrives.
     */
    private Target mLockScreenArtTarget;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Once the client unbinds, an idle service stops. A playing service keeps running because
        // updateNotification has also started it with startService.
        if (!mMediaPlayer.isPlaying()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mMediaPlayer = new MediaPlayer();
        mPlaybackStateBuilder = new PlaybackStateCompat.Builder();
        initMediaSessionArtTarget();
        initMusicPlayer();
        initMediaSession();

        // Needed to pause the music when the headphones are unplugged
        registerReceiver(mAudioIntentReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A restarted service can receive a null intent; only intents that carry an action are
        // dispatched.
        if (intent != null && intent.getAction() != null) {
            handleIntentAction(intent.getAction());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The notification is removed and the progress loop stopped before the player is released.
        // The current position is read first so the last listening point is saved.
        mNotifyManager.cancel(NOTIFICATION_ID);
        mProgressUpdateHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayerWasStarted) {
            Preferences.setPosition(this,
                    mServicePodcastData.getCurrentPodcast().getId(),
                    mMediaPlayer.getCurrentPosition());
        }
        mMediaPlayer.release();
        mMediaSession.release();
        unregisterReceiver(mAudioIntentReceiver);
        super.onDestroy();
    }

    /**
     * The session opens MainActivity when its UI is tapped and is asked to receive media buttons
     * and transport controls. It stays inactive until preparePodcastItem calls setActive(true).
     */
    private void initMediaSession() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(
                this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCallback());
        mMediaSession.setSessionActivity(mainActivityPendingIntent);
    }

    /**
     * On success, the session metadata is replaced with one holding only the image as album art
     * and display icon. Failures and placeholders are ignored, so the previous metadata stays.
     */
    private void initMediaSessionArtTarget() {
        mLockScreenArtTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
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
     * Loads the current item's image scaled to the full display size in pixels, for example 1080
     * by 1920 on such a screen, and hands it to the session art target.
     */
    private void updateMediaSessionArt() {
        final int width, height;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        Picasso.with(this)
                .load(mServicePodcastData.getCurrentPodcast().imageUrl)
                .resize(width, height)
                .into(mLockScreenArtTarget);
    }

    /**
     * Initialize the Music Player and set the Options
     */
    public void initMusicPlayer() {
        // The partial wake lock keeps the CPU running during playback with the screen off; Android
        // requires the WAKE_LOCK permission for it.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Check if there is a file cached on the device or maybe on the SD card
     * or check if it is even possible to play the podcast over the network
     *
     * @param startImmediately Should the podcast start immediately?
     */
    public void preparePodcastItem(boolean startImmediately) {
        // reset returns the player to the idle state, the only state that accepts setDataSource.
        // Clearing mIsPrepared blocks playPauseToggle until onPrepared runs.
        mStartImmediately = startImmediately;
        mMediaSession.setActive(true);
        mMediaPlayer.reset();
        mIsPrepared = false;
        PodcastItem podcastItem = mServicePodcastData.getCurrentPodcast();

        DbHelper dbHelper = new DbHelper(this);
        // Starting an item removes its audio URL from the new-podcast list, and its badge from
        // the list that shares the item.
        dbHelper.removeNewPodcastUrl(podcastItem.audioUrl);
        podcastItem.isNew = false;

        // This call must come before the online check because it sets mIsDataSourceOnSD.
        String dataSource = getDataSource(mServicePodcastData.identifier, podcastItem);
        boolean errorOccured = false;

        if (!mIsDataSourceOnSD) {
            // With no local file and no network, an error is recorded. setDataSource is still
            // attempted, but prepareAsync is skipped below.
            if (!NetworkUtils.isOnline(this)) {
                Log.d(TAG, "Podcast not saved on SD and no network connection");
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                errorOccured = true;
            }
        }

        try {
            mMediaPlayer.setDataSource(dataSource);
        } catch (Exception e) {
            Log.e(TAG, "preparePodcastItem", e);
            errorOccured = true;
        }

        // On error the client is told the state is paused and the player stays idle.
        if (errorOccured) {
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
            }
        } else {
            mMediaPlayer.prepareAsync();
            updateMediaSessionArt();
            // The client hears PLAY before preparation finishes; playback itself starts in
            // onPrepared.
            if (startImmediately) {
                if (mOnMediaStateChangedListener != null) {
                    mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PLAY);
                }
            }
        }
    }

    public void playPauseToggle() {
        if (mServicePodcastData == null || mMediaPlayer == null) return;
        if (!mIsPrepared) return;
        // If the player is not playing, it starts and any pending seek is applied; otherwise it
        // pauses.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PLAY);
            }
            if (mPositionChanged) {
                // Percent to milliseconds, with integer division first. For example, a duration of
                // 3,600,000 ms at progress 25 gives 36,000 × 25 = 900,000 ms; a 199 ms item at 50
                // gives 1 × 50 = 50 ms.
                int playPositionInMilliseconds = (mMediaPlayer.getDuration() / 100) * mChangedPosition;
                mMediaPlayer.seekTo(playPositionInMilliseconds);
                mPositionChanged = false;
            }
            // Passing true makes the service foreground and starts it. The progress loop restarts
            // here because it stops on the first tick after a pause.
            updateNotification(true);
            startSeekBarProgressUpdater();
            // The session advertises the actions that fit the new state: pause while playing, and
            // play while paused.
            mMediaSession.setPlaybackState(mPlaybackStateBuilder
                    .setState(PlaybackStateCompat.STATE_PLAYING, getCurrentItemPosition(), 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        } else {
            mMediaPlayer.pause();
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
            }
            updateNotification(false);
            mMediaSession.setPlaybackState(mPlaybackStateBuilder
                    .setState(PlaybackStateCompat.STATE_PAUSED, getCurrentItemPosition(), 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        }
    }

    public void setOnMediaStateChangedListener(OnMediaStateChangedListener onMediaStateChangedListener) {
        mOnMediaStateChangedListener = onMediaStateChangedListener;
    }

    public void setServicePodcastData(ServicePodcastData servicePodcastData) {
        mServicePodcastData = servicePodcastData;
    }

    public ServicePodcastData getServicePodcastData() {
        return mServicePodcastData;
    }

    private void handleIntentAction(String action) {
        // If no podcast data has been set, any action stops the service. Actions that match no
        // case are ignored.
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
     * The file name is guessed from the audio URL. App-private storage is checked first, then
     * public storage, and the URL itself is returned when neither has the file.
     */
    private String getDataSource(String identifier, PodcastItem podcastItem) {
        String dataSource = podcastItem.audioUrl;
        String fileName = URLUtil.guessFileName(dataSource, null, null);
        if (FileUtils.isFileAvailable(this, identifier, fileName)) {
            File file = FileUtils.getFile(this, identifier, fileName);
            dataSource = file.getAbsolutePath();
            mIsDataSourceOnSD = true;
        } else if (FileUtils.isPublicFileAvailable(this, identifier, fileName)) {
            File file = FileUtils.getPublicFile(this, identifier, fileName);
            dataSource = file.getAbsolutePath();
            mIsDataSourceOnSD = true;
        } else {
            mIsDataSourceOnSD = false;
        }
        return dataSource;
    }

    public int getCurrentItemDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getCurrentItemPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public void setSeekBarProgress(int progress) {
        if (mServicePodcastData == null || mMediaPlayer == null) return;
        // The same percent formula as in playPauseToggle. While paused, the percentage is only
        // stored, so the player's position does not move until the next start through
        // playPauseToggle.
        int playPositionInMilliseconds = (mMediaPlayer.getDuration() / 100) * progress;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(playPositionInMilliseconds);
        } else {
            mChangedPosition = progress;
            mPositionChanged = true;
        }
    }

    private void startSeekBarProgressUpdater() {
        // The loop stops on the first tick that finds the player not playing. Each pass posts the
        // next tick one second later.
        if (mMediaPlayer.isPlaying()) {

            if (!mMediaPlayerWasStarted) mMediaPlayerWasStarted = true;

            // Trying to not update the preferences too often
            if (mSavePositionUpdate++ > 3) {
                Preferences.setPosition(this,
                        mServicePodcastData.getCurrentPodcast().getId(),
                        mMediaPlayer.getCurrentPosition());
                mSavePositionUpdate = 0;
            }

            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onProgressChanged(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startSeekBarProgressUpdater();
                }
            };
            mProgressUpdateHandler.postDelayed(runnable, 1000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // The duration is saved as the position, so the finished item is recorded at its end.
        Preferences.setPosition(this,
                mServicePodcastData.getCurrentPodcast().getId(),
                mMediaPlayer.getDuration());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Automatic playback defaults to on and reverse order to off. When next or previous
        // returns false, or autoplay is off, the state becomes paused.
        boolean automaticPlayback = sharedPreferences.getBoolean(
                Preferences.PREFERENCE_KEY_SETTINGS_AUTOMATIC_PLAYBACK,
                true);
        boolean success = false;

        if (automaticPlayback) {
            boolean reverseOrder = sharedPreferences.getBoolean(
                    Preferences.PREFERENCE_KEY_SETTINGS_REVERSE_PLAYBACK_ORDER,
                    false);
            if (reverseOrder) {
                success = mServicePodcastData.previous();
            } else {
                success = mServicePodcastData.next();
            }
        }

        if (success) {
            // The next item is only prepared if it is stored locally or the device is online.
            // Otherwise the state is shown as paused. getDataSource tells whether it is stored.
            getDataSource(mServicePodcastData.identifier, mServicePodcastData.getCurrentPodcast());
            if (mIsDataSourceOnSD || NetworkUtils.isOnline(this)) {
                // The new item starts as soon as it is prepared, and the client is told about the
                // item change.
                preparePodcastItem(true);
                if (mOnMediaStateChangedListener != null) {
                    mOnMediaStateChangedListener.onPodcastItemChanged(mServicePodcastData.getCurrentPodcast());
                }
            } else {
                if (mOnMediaStateChangedListener != null) {
                    mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
                }
                // The notification is refreshed as not playing, which drops the foreground state.
                updateNotification(false);
            }
        } else {
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPlaybackStateChanged(PLAYBACK_STATE_PAUSE);
            }
            updateNotification(false);
        }
    }

    public void playNext() {
        if (mServicePodcastData == null || mMediaPlayer == null) return;
        // If the queue cannot advance, nothing changes. Otherwise the new item starts only if the
        // old one was playing.
        if (!mServicePodcastData.next()) return;
        if (mMediaPlayer.isPlaying()) {
            preparePodcastItem(true);
        } else {
            preparePodcastItem(false);
            // Refreshes the notification title for the paused new item without making the service
            // foreground.
            updateNotification(false);
        }
        if (mOnMediaStateChangedListener != null) {
            mOnMediaStateChangedListener.onPodcastItemChanged(mServicePodcastData.getCurrentPodcast());
        }
    }

    public void playPrev() {
        if (mServicePodcastData == null || mMediaPlayer == null) return;
        // Mirrors playNext, stepping backwards through the queue.
        if (!mServicePodcastData.previous()) return;
        if (mMediaPlayer.isPlaying()) {
            preparePodcastItem(true);
        } else {
            preparePodcastItem(false);
            updateNotification(false);
        }
        if (mOnMediaStateChangedListener != null) {
            mOnMediaStateChangedListener.onPodcastItemChanged(mServicePodcastData.getCurrentPodcast());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");
        // The prepared duration is stored as the item's maximum position.
        Preferences.setMaxPosition(this,
                mServicePodcastData.getCurrentPodcast().getId(),
                mediaPlayer.getDuration());
        mIsPrepared = true;
        // The start offset is applied only when it lies inside the item. It is read from
        // mServicePodcastData on every preparation.
        if (mServicePodcastData.startOffset < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(mServicePodcastData.startOffset);
        }
        if (mOnMediaStateChangedListener != null) {
            mOnMediaStateChangedListener.onProgressChanged(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            mOnMediaStateChangedListener.onPodcastItemChanged(mServicePodcastData.getCurrentPodcast());
            // -1 tells the client that a local file needs no buffering indicator.
            if (mIsDataSourceOnSD) mOnMediaStateChangedListener.onSecondaryProgressChanged(-1);
        }
        // Starting here, and not in preparePodcastItem, is required because start is only valid
        // once the player is prepared.
        if (mStartImmediately) {
            mediaPlayer.start();
            startSeekBarProgressUpdater();
            updateNotification(true);
            mMediaSession.setPlaybackState(mPlaybackStateBuilder
                    .setState(PlaybackStateCompat.STATE_PLAYING, getCurrentItemPosition(), 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (mOnMediaStateChangedListener != null) {
            // percent is the buffered share of a streamed item, from 0 to 100.
            mOnMediaStateChangedListener.onSecondaryProgressChanged(percent);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void updateNotification(boolean showOnTop) {
        // Builds both compact and expanded custom layouts, each showing the podcast name, episode
        // title and play or pause icon. Only the expanded layout has the next and previous
        // buttons.
        if (mServicePodcastData == null || mMediaPlayer == null) return;

        // Intent on main activity and clicking on the notification
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra(DownloadService.EXTRA_IDENTIFIER, mServicePodcastData.identifier);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(
                this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for stopping this service
        Intent stopServiceIntent = new Intent(this, MediaPlaybackService.class);
        stopServiceIntent.setAction(MediaPlaybackService.ACTION_STOP_SERVICE);
        PendingIntent stopServicePendingIntent = PendingIntent.getService(
                this, ACTION_STOP_SERVICE.hashCode(), stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for play/pause
        Intent playPauseIntent = new Intent(this, MediaPlaybackService.class);
        playPauseIntent.setAction(MediaPlaybackService.ACTION_PLAY_PAUSE);
        PendingIntent playPausePendingIntent = PendingIntent.getService(
                this, ACTION_PLAY_PAUSE.hashCode(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for next
        Intent nextIntent = new Intent(this, MediaPlaybackService.class);
        nextIntent.setAction(MediaPlaybackService.ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getService(
                this, ACTION_NEXT.hashCode(), nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for prev
        Intent prevIntent = new Intent(this, MediaPlaybackService.class);
        prevIntent.setAction(MediaPlaybackService.ACTION_PREV);
        PendingIntent prevPendingIntent = PendingIntent.getService(
                this, ACTION_PREV.hashCode(), prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification Pause/Play button resource
        int imageViewPlayResource;
        // The icon reflects the player at call time, so callers that change playback state call
        // this afterwards.
        if (mMediaPlayer.isPlaying()) {
            imageViewPlayResource = R.drawable.ic_pause_circle_outline_white_48dp;
        } else {
            imageViewPlayResource = R.drawable.ic_play_circle_outline_white_48dp;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(mServicePodcastData.podcastData.name)
                .setContentText(mServicePodcastData.getCurrentPodcast().title)
                .setContentIntent(mainActivityPendingIntent)
                .setDeleteIntent(stopServicePendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent));

        RemoteViews notificationControl = new RemoteViews(getPackageName(), R.layout.notification_control);
        notificationControl.setTextViewText(R.id.textViewPodcast, mServicePodcastData.podcastData.name);
        notificationControl.setTextViewText(R.id.textViewTitle, mServicePodcastData.getCurrentPodcast().title);
        notificationControl.setImageViewResource(R.id.imageViewPlay, imageViewPlayResource);
        notificationControl.setOnClickPendingIntent(R.id.imageViewPlay, playPausePendingIntent);

        builder.setContent(notificationControl);

        RemoteViews notificationControlBig = new RemoteViews(getPackageName(), R.layout.notification_control_big);
        notificationControlBig.setTextViewText(R.id.textViewPodcast, mServicePodcastData.podcastData.name);
        notificationControlBig.setTextViewText(R.id.textViewTitle, mServicePodcastData.getCurrentPodcast().title);
        notificationControlBig.setImageViewResource(R.id.imageViewPlay, imageViewPlayResource);
        notificationControlBig.setImageViewResource(R.id.imageViewPrev, R.drawable.ic_skip_previous_white_24dp);
        notificationControlBig.setImageViewResource(R.id.imageViewNext, R.drawable.ic_skip_next_white_24dp);
        notificationControlBig.setOnClickPendingIntent(R.id.imageViewPlay, playPausePendingIntent);
        notificationControlBig.setOnClickPendingIntent(R.id.imageViewPrev, prevPendingIntent);
        notificationControlBig.setOnClickPendingIntent(R.id.imageViewNext, nextPendingIntent);

        builder.setCustomBigContentView(notificationControlBig);

        Notification notification = builder.build();

        if (showOnTop) {
            // startService keeps the service alive after the client unbinds, and startForeground
            // then shows the notification as ongoing.
            Intent serviceIntent = new Intent(this, MediaPlaybackService.class);
            startService(serviceIntent);
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // Below Lollipop the foreground notification is removed; from Lollipop on it is kept.
            // notify then posts it again as an ordinary notification that can be dismissed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopForeground(false);
            } else {
                stopForeground(true);
            }
            mNotifyManager.notify(NOTIFICATION_ID, notification);
        }

        // Set image
        int width, height;
        height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        // Picasso loads the thumbnail into each layout and reposts the notification under the same
        // ID when the image arrives, so the text appears first and the image follows.
        Picasso.with(this)
                .load(mServicePodcastData.getCurrentPodcast().imageUrl)
                .resize(width, height)
                .into(notificationControl, R.id.imageViewThumbnail, NOTIFICATION_ID, notification);

        height = getResources().getDimensionPixelSize(R.dimen.notification_big_icon_height);
        width = getResources().getDimensionPixelSize(R.dimen.notification_big_icon_width);
        Picasso.with(this)
                .load(mServicePodcastData.getCurrentPodcast().imageUrl)
                .resize(width, height)
                .into(notificationControlBig, R.id.imageViewThumbnail, NOTIFICATION_ID, notification);
    }

    /**
     * Positions and durations are in milliseconds. onSecondaryProgressChanged receives a buffering
     * percent, or -1 for a local file.
     */
    public interface OnMediaStateChangedListener {
        void onProgressChanged(int position, int duration);

        void onPlaybackStateChanged(String state);

        void onPodcastItemChanged(PodcastItem podcastItem);

        void onSecondaryProgressChanged(int position);
    }

    /**
     * Returns the service object itself, so a client works with it only from the same process.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.d(TAG, "onMediaButtonEvent");
            // The default handling turns media button key events into the onPlay, onPause and skip
            // callbacks below.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
            super.onPlay();
            // onPlay and onPause both toggle, so each one flips the current state rather than
            // setting it.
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
            // pos is in milliseconds; seeks at or beyond the duration are ignored.
            if (pos < mMediaPlayer.getDuration()) {
                mMediaPlayer.seekTo((int) pos);
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            super.onStop();
            // stopSelf leads to onDestroy, which saves the position and releases the player and
            // the session.
            stopSelf();
        }
    }
}
