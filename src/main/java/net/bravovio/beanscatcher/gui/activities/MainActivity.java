/*
 * Runs the main screen: one scrollable tab per podcast enabled in settings, and a bottom control
 * panel that mirrors and drives MediaPlaybackService. onCreate builds the fragments and pager,
 * picks the tab from the launching intent or the saved preference, clears a download notification
 * and schedules the periodic update job. onStart registers a local receiver for finished downloads
 * and binds the playback service, and onStop undoes both. Once bound, the activity either restores
 * the last chosen item from preferences or copies the live service state into the panel; service
 * callbacks then update the seek bar, time text and play icon. Changing which podcasts are shown
 * in settings finishes the activity and relaunches it.
 */
package net.bravovio.beanscatcher.gui.activities;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.adapters.PodcastPagerAdapter;
import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.PodcastItem;
import net.bravovio.beanscatcher.data.ServicePodcastData;
import net.bravovio.beanscatcher.gui.fragments.PodcastFragment;
import net.bravovio.beanscatcher.gui.fragments.SettingsActivityFragment;
import net.bravovio.beanscatcher.services.DownloadService;
import net.bravovio.beanscatcher.services.MediaPlaybackService;
import net.bravovio.beanscatcher.services.UpdateJobService;
import net.bravovio.beanscatcher.utils.DataUtils;
import net.bravovio.beanscatcher.utils.FileUtils;
import net.bravovio.beanscatcher.utils.ServiceUtils;
import net.bravovio.beanscatcher.utils.XmlUtils;

/**
 * Fragments report podcast taps through OnPodcastSelectedListener, the play button and seek bar
 * report through the click and touch interfaces, and the service reports media state through the
 * listener set in onServiceConnected.
 */
public class MainActivity extends AppCompatActivity
    implements PodcastFragment.OnPodcastSelectedListener,
    View.OnClickListener,
    View.OnTouchListener,
    MediaPlaybackService.OnMediaStateChangedListener {

  private static final String TAG = MainActivity.class.getSimpleName();

  /**
   * Matched in onActivityResult so only the settings screen's result can trigger a restart.
   */
  static final int REQUEST_CODE_SETTINGS = 69;

  /**
   * 1000 * 60 * 60 * 5 = 18,000,000 ms, so the update job repeats every five hours.
   */
  private static final int UPDATE_SCHEDULE_PERIOD = 1000 * 60 * 60 * 5;

  private ViewPager mViewPager;
  private PodcastPagerAdapter mPodcastPagerAdapter;
  private TextView mTextViewTitle;
  private ImageView mImageViewPlay;
  private ImageView mImageViewThumbnail;
  private TextView mTextViewDuration;
  private SeekBar mSeekBarProgress;

  public static final String ACTION_DOWNLOAD_COMPLETED =
      "net.bravovio.beanscatcher.ACTION_DOWNLOAD_COMPLETED";
  public static final String EXTRA_DOWNLOAD_COMPLETED_IDENTIFIER =
      "EXTRA_DOWNLOAD_COMPLETED_IDENTIFIER";
  private BroadcastReceiver mDownloadCompleteReceiver;

  /**
   * mService is only assigned in onServiceConnected; mBound turns true only after the connection
   * setup has finished and false again on unbind or disconnect.
   */
  MediaPlaybackService mService;
  boolean mBound = false;
  /**
   * Read in onStart before bindService, because binding with BIND_AUTO_CREATE creates the service.
   * onServiceConnected uses it to choose between restoring the saved item and mirroring an already
   * running playback.
   */
  private boolean mIsPlaybackServiceRunningOnStart;
  /**
   * Set by onActivityResult just before finish(), so that onDestroy knows to launch a fresh
   * instance.
   */
  private boolean mRestartApp;

  @Override protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Runs before the pager is built; the cache directory is left alone while DownloadService is
    // running.
    deleteCachedFiles();

    mPodcastPagerAdapter = new PodcastPagerAdapter(getSupportFragmentManager());
    setupFragments();

    mViewPager = (ViewPager) findViewById(R.id.container);
    mViewPager.setAdapter(mPodcastPagerAdapter);

    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(mViewPager);
    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    setupViews();

    // Created once here but registered only between onStart and onStop. It refreshes every
    // fragment whose identifier equals the broadcast's extra; a missing extra is null, so no
    // identifier matches and nothing is refreshed.
    mDownloadCompleteReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_DOWNLOAD_COMPLETED)) {
          String podcastIdentifier = intent.getStringExtra(EXTRA_DOWNLOAD_COMPLETED_IDENTIFIER);
          for (int i = 0; i < mPodcastPagerAdapter.getCount(); i++) {
            if (mPodcastPagerAdapter.getItem(i).getIdentifier().equals(podcastIdentifier)) {
              mPodcastPagerAdapter.getItem(i).updateAdapter();
            }
          }
        }
      }
    };

    // Intents from download notifications carry the podcast identifier; a normal launch has none
    // and falls back to the last tab the user chose.
    String identifier = getIntent().getStringExtra(DownloadService.EXTRA_IDENTIFIER);

    if (identifier == null) {
      identifier = Preferences.getPreviousFragmentIdentifier(this);
    }

    goToFragment(identifier);

    String url = getIntent().getStringExtra(DownloadService.EXTRA_URL);
    if (url != null) {
      // The notification id is the URL's hash code, so the same URL string must be used wherever
      // that notification is posted.
      removeNotification(url.hashCode());
    }

    initializeUpdateScheduler();
  }

  @Override protected void onNewIntent(Intent intent) {
    Log.d(TAG, "onNewIntent");
    super.onNewIntent(intent);

    // Unlike onCreate there is no fallback here: without the extra, goToFragment does nothing and
    // the current tab stays.
    String identifier = intent.getStringExtra(DownloadService.EXTRA_IDENTIFIER);

    goToFragment(identifier);

    String url = intent.getStringExtra(DownloadService.EXTRA_URL);
    if (url != null) removeNotification(url.hashCode());
  }

  /**
   * Null, empty or unmatched identifiers leave the pager where it is; the range check also rejects
   * a negative position.
   */
  private void goToFragment(String identifier) {
    if (identifier != null && identifier.length() > 0) {
      int position = mPodcastPagerAdapter.getPositionByIdentifier(identifier);
      if (position >= 0 && position < mPodcastPagerAdapter.getCount()) {
        mViewPager.setCurrentItem(position);
      }
    }
  }

  @Override protected void onStart() {
    super.onStart();
    registerDownloadCompleteReceiver();
    // A download may have ended while the receiver was unregistered.
    for (int i = 0; i < mPodcastPagerAdapter.getCount(); i++) {
      mPodcastPagerAdapter.getItem(i).updateAdapter();
    }
    // Sampled before bindService below, since the bind itself would bring the service up.
    mIsPlaybackServiceRunningOnStart =
        ServiceUtils.isServiceRunning(this, MediaPlaybackService.class);
    Log.d(TAG, "onStart: IsPlaybackServiceRunningOnStart: " + mIsPlaybackServiceRunningOnStart);
    Intent intent = new Intent(this, MediaPlaybackService.class);
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  private void initializeUpdateScheduler() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // The job is scheduled only when the app has no pending jobs at all. It has id 69, is
      // persisted, repeats every UPDATE_SCHEDULE_PERIOD and needs any network. Below Lollipop
      // nothing is scheduled.
      if (jobScheduler.getAllPendingJobs().size() <= 0) {
        ComponentName serviceComponent = new ComponentName(this, UpdateJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(69, serviceComponent);
        builder.setPersisted(true)
            .setPeriodic(UPDATE_SCHEDULE_PERIOD)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobScheduler.schedule(builder.build());
      }
    }
  }

  private void deleteCachedFiles() {
    if (!ServiceUtils.isServiceRunning(this, DownloadService.class)) {
      File cacheDirectory = FileUtils.getExternalCacheDir(this);
      if (cacheDirectory.exists()) FileUtils.deleteDirectory(cacheDirectory);
    }
  }

  /**
   * The cancel is skipped while DownloadService is running, leaving its notifications in place.
   */
  private void removeNotification(int id) {
    if (!ServiceUtils.isServiceRunning(this, DownloadService.class)) {
      NotificationManager notifyManager =
          (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
      notifyManager.cancel(id);
    }
  }

  /**
   * Restores the last selected item into the service without starting playback, since
   * preparePodcastItem gets false. It needs a non-empty saved identifier and a non-zero item id.
   * The per-item position wins unless it is 0; then the one-shot previous position is used and
   * reset to -1, so a saved 125000 is applied once and later restores start from 0. It relies on
   * the cached XML: if parsing returns null or no item has the id, the service is left untouched.
   */
  private void reclaimPreviousPodcast() {
    final String identifier = Preferences.getPreviousFragmentIdentifier(MainActivity.this);
    final int id = Preferences.getPreviousId(MainActivity.this);

    if (identifier.length() > 0 && id != 0) {
      int position = Preferences.getPosition(MainActivity.this, id);
      if (position == 0) {
        int previousPosition = Preferences.getPreviousPosition(MainActivity.this);
        if (previousPosition != -1) {
          position = previousPosition;
          Preferences.setPreviousPosition(MainActivity.this, -1);
        }
      }

      final String cachedXml = Preferences.getXml(MainActivity.this, identifier);

      PodcastData selectedData = XmlUtils.getPodcastDataFromXml(cachedXml);
      if (selectedData != null) {
        for (PodcastItem item : selectedData.podcastItems) {
          if (item.getId() == id) {
            // The item's index in the list, which the service data needs together with the
            // playback position.
            int number = DataUtils.getPositionById(selectedData.podcastItems, id);

            if (number >= 0) {
              mService.setServicePodcastData(
                  new ServicePodcastData(identifier, selectedData, number, position));
              mService.preparePodcastItem(false);
            }
            break;
          }
        }
      }
    }
  }

  private void setupViews() {
    mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
    mTextViewDuration = (TextView) findViewById(R.id.textViewDuration);

    mImageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
    mImageViewPlay.setOnClickListener(this);
    mImageViewThumbnail = (ImageView) findViewById(R.id.imageViewThumbnail);

    mSeekBarProgress = (SeekBar) findViewById(R.id.seekBarProgress);
    // With a maximum of 100, every progress value in this class is a percentage of the current
    // item's duration.
    mSeekBarProgress.setMax(100);
    mSeekBarProgress.setOnTouchListener(this);
    // Stays disabled until setupControlPanel shows a first item.
    mSeekBarProgress.setEnabled(false);
  }

  /**
   * The three string arrays are parallel by index. A podcast is shown unless its key, the settings
   * prefix plus its identifier, is stored as false, so new podcasts are visible by default.
   */
  private void setupFragments() {
    List<PodcastFragment> fragmentList = new ArrayList<>();

    String[] identifiers = getResources().getStringArray(R.array.podcast_identifier);
    String[] names = getResources().getStringArray(R.array.podcast_name);
    String[] urls = getResources().getStringArray(R.array.podcast_url);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    for (int i = 0; i < identifiers.length; i++) {

      final String identifier = identifiers[i];

      boolean showPodcast = sharedPref.getBoolean(
          Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST + identifier, true);

      if (showPodcast) {
        PodcastFragment podcastFragment = new PodcastFragment();
        podcastFragment.setIdentifier(identifier);
        podcastFragment.setName(names[i]);
        podcastFragment.setUrl(urls[i]);
        fragmentList.add(podcastFragment);
      }
    }

    mPodcastPagerAdapter.setFragmentList(fragmentList);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      Intent settingsIntent = new Intent(this, SettingsActivity.class);
      startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
      // Only a RESULT_OK from the settings screen reaches here, and that result must carry a data
      // intent, because data is read without a null check.
      final boolean changed = data.getBooleanExtra(SettingsActivityFragment.RESULT_ACTIVE_CHANGED, false);

      if (changed) {
        // The flag has to be set before finish(), since onDestroy reads it to start the new
        // instance.
        mRestartApp = true;
        finish();
      }
    }
  }

  @Override protected void onDestroy() {
    Log.d(TAG, "onDestroy");

    if (mRestartApp) restartApp();

    super.onDestroy();
  }

  /**
   * The identifier and item id are saved even when the service is not bound, so a later bind can
   * restore them through reclaimPreviousPodcast. When bound, the item is prepared with true,
   * unlike the restore path, which passes false.
   */
  @Override public void onPodcastSelected(final String identifier, final PodcastData selectedData,
      final PodcastItem item) {
    Preferences.setPreviousFragmentIdentifier(this, identifier);
    Preferences.setPreviousId(this, item.getId());

    int position = Preferences.getPosition(this, item.getId());

    if (mBound) {
      mService.setServicePodcastData(new ServicePodcastData(identifier, selectedData,
          DataUtils.getPositionById(selectedData.podcastItems, item.getId()), position));
      mService.preparePodcastItem(true);
    }
  }

  /**
   * The thumbnail is loaded at the size given in the view's layout params, and the first item
   * shown enables the seek bar.
   */
  private void setupControlPanel(final PodcastItem item) {
    int height = mImageViewThumbnail.getLayoutParams().height;
    int width = mImageViewThumbnail.getLayoutParams().width;
    Picasso.with(this).load(item.imageUrl).resize(width, height).into(mImageViewThumbnail);
    mTextViewTitle.setText(item.title);

    if (!mSeekBarProgress.isEnabled()) {
      mSeekBarProgress.setEnabled(true);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.imageViewPlay:
        onClickImageViewPlay();
        break;
      default:
        break;
    }
  }

  private void onClickImageViewPlay() {
    if (mBound && mService.getServicePodcastData() != null) {
      mService.playPauseToggle();
    }
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    switch (v.getId()) {
      case R.id.seekBarProgress:
        onTouchSeekBarProgress();
        break;
      default:
        break;
    }
    // Returning false leaves the event unconsumed, so the SeekBar still handles the touch and
    // moves its thumb.
    return false;
  }

  /**
   * The time is derived from the percentage with integer division: a 3,599,950 ms duration becomes
   * 35,999 per percent, so progress 50 shows 1,799,950 ms.
   */
  private void onTouchSeekBarProgress() {
    mService.setSeekBarProgress(mSeekBarProgress.getProgress());

    int playPositionInMilliseconds =
        (mService.getCurrentItemDuration() / 100) * mSeekBarProgress.getProgress();

    mTextViewDuration.setText(
        setProgressText(playPositionInMilliseconds, mService.getCurrentItemDuration()));
  }

  @Override protected void onStop() {
    unregisterDownloadCompleteReceiver();

    // Unbinding here pairs with the bind in onStart; mBound is cleared by hand because
    // onServiceDisconnected is not called on a normal unbind.
    if (mBound) {
      unbindService(mConnection);
      mBound = false;
    }
    super.onStop();
  }

  private void registerDownloadCompleteReceiver() {
    if (mDownloadCompleteReceiver != null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ACTION_DOWNLOAD_COMPLETED);
      LocalBroadcastManager.getInstance(this)
          .registerReceiver(mDownloadCompleteReceiver, intentFilter);
    }
  }

  private void unregisterDownloadCompleteReceiver() {
    if (mDownloadCompleteReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadCompleteReceiver);
    }
  }

  // Formats the current position and total duration as progress text
  private String setProgressText(int currentPosition, int totalDuration) {
    // Both inputs are in milliseconds. The hours field appears only when the total reaches one
    // hour: 65,000 of 3,725,000 gives 00:01:05/01:02:05, while 9,000 of 754,000 gives 00:09/12:34.
    // In the short form any hours of the current position are dropped.
    final int hour = 3600000, minute = 60000, second = 1000;

    int durationHour = totalDuration / hour;
    int durationMint = (totalDuration % hour) / minute;
    int durationSec = (totalDuration % minute) / second;

    int currentHour = currentPosition / hour;
    int currentMint = (currentPosition % hour) / minute;
    int currentSec = (currentPosition % minute) / second;

    return durationHour > 0 ? String.format(Locale.getDefault(), "%02d:%02d:%02d/%02d:%02d:%02d",
        currentHour, currentMint, currentSec, durationHour, durationMint, durationSec)
        : String.format(Locale.getDefault(), "%02d:%02d/%02d:%02d", currentMint, currentSec,
            durationMint, durationSec);
  }

  /**
   * The start is posted to the current thread's queue, so it runs after onDestroy has returned
   * instead of inside it.
   */
  private void restartApp() {
    new Handler().post(new Runnable() {
      @Override public void run() {
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        startActivity(intent);
      }
    });
  }

  // Service connection
  private ServiceConnection mConnection = new ServiceConnection() {

    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      Log.d(TAG, "onServiceConnected");
      // Bound to MediaPlaybackService, cast the IBinder and get the service instance
      MediaPlaybackService.LocalBinder binder = (MediaPlaybackService.LocalBinder) service;
      mService = binder.getService();
      mService.setOnMediaStateChangedListener(MainActivity.this);

      // If the service was not running before this bind, the saved item is restored; otherwise the
      // panel copies the state of the playback already in progress.
      if (!mIsPlaybackServiceRunningOnStart) {
        reclaimPreviousPodcast();
      } else {
        ServicePodcastData servicePodcastData = mService.getServicePodcastData();
        if (servicePodcastData != null) {
          setupControlPanel(servicePodcastData.getCurrentPodcast());
          // Percent = position / duration * 100 in float: 30,000 of 120,000 gives 25. A zero
          // position with a zero duration gives NaN, which casts to 0.
          mSeekBarProgress.setProgress(
              (int) (((float) mService.getCurrentItemPosition() / (float) mService
                  .getCurrentItemDuration()) * 100f));
          mTextViewDuration.setText(setProgressText(mService.getCurrentItemPosition(),
              mService.getCurrentItemDuration()));
          // Only the pause icon is set here; a paused service keeps the play icon from the layout.
          if (mService.isPlaying()) {
            mImageViewPlay.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
          }
        }
      }

      mBound = true;
    }

    // Only the flag is cleared; mService still refers to the old instance.
    @Override public void onServiceDisconnected(ComponentName arg0) {
      Log.d(TAG, "onServiceDisconnected");
      mBound = false;
    }
  };

  /**
   * The seek bar and time text update on every tick. Fragment lists showing the playing podcast
   * are refreshed only when currentPosition is a multiple of 7, which thins out those refreshes.
   */
  @Override public void onProgressChanged(int currentPosition, int duration) {
    mSeekBarProgress.setProgress((int) (((float) currentPosition / (float) duration) * 100f));
    mTextViewDuration.setText(setProgressText(currentPosition, duration));

    if (currentPosition % 7 == 0) {
      final String podcastIdentifier = mService.getServicePodcastData().identifier;
      for (int i = 0; i < mPodcastPagerAdapter.getCount(); i++) {
        if (mPodcastPagerAdapter.getItem(i).getIdentifier().equals(podcastIdentifier)) {
          mPodcastPagerAdapter.getItem(i).updateAdapter();
        }
      }
    }
  }

  @Override public void onSecondaryProgressChanged(int percent) {
    // A value of -1 fills the secondary bar to its maximum of 100; any other value is used as a
    // percentage directly.
    if (percent == -1) {
      mSeekBarProgress.setSecondaryProgress(mSeekBarProgress.getMax());
    } else {
      mSeekBarProgress.setSecondaryProgress(percent);
    }
  }

  @Override public void onPlaybackStateChanged(String state) {
    switch (state) {
      case MediaPlaybackService.PLAYBACK_STATE_PLAY:
        mImageViewPlay.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
        break;
      case MediaPlaybackService.PLAYBACK_STATE_PAUSE:
        mImageViewPlay.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        break;
      // END shows the same play icon as PAUSE, so a finished item can be started again from the
      // button.
      case MediaPlaybackService.PLAYBACK_STATE_END:
        mImageViewPlay.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        break;
      default:
        break;
    }
  }

  /**
   * Shows the new item's thumbnail and title and enables the seek bar if it is still disabled.
   */
  @Override public void onPodcastItemChanged(final PodcastItem item) {
    setupControlPanel(item);
  }
}
