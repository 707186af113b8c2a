/*
 * Builds the settings screen in code, with no XML layout. It has a general category of four
 * checkboxes, one category per podcast with show, notify and download checkboxes whose keys are a
 * prefix plus the podcast identifier, and an about entry showing the build version. The checkboxes
 * store their values under those keys in the fragment's SharedPreferences. While resumed, the
 * fragment listens for preference changes, and a change to any show-podcast key sets RESULT_OK
 * with RESULT_ACTIVE_CHANGED on the activity. On Android M and later, turning on save-public first
 * needs WRITE_EXTERNAL_STORAGE. The click is rejected and the permission is requested, after a
 * rationale dialog when the system asks for one. The box is ticked in onRequestPermissionsResult
 * once the permission is granted.
 */
package net.bravovio.beanscatcher.gui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import net.bravovio.beanscatcher.BuildConfig;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;

public class SettingsActivityFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Extra key set to true in the result intent when any podcast's show setting changes.
     */
    public static final String RESULT_ACTIVE_CHANGED = "RESULT_ACTIVE_CHANGED";

    /**
     * Passed with the permission request; onRequestPermissionsResult checks the permission name
     * rather than this code.
     */
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 69;

    /**
     * Kept as a field so the permission callback can tick the box after the user grants access.
     */
    CheckBoxPreference mCheckBoxPreferenceSavePublic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // General
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        PreferenceCategory categoryGeneral = new PreferenceCategory(getActivity());
        categoryGeneral.setTitle(R.string.settings_category_general);
        preferenceScreen.addPreference(categoryGeneral);

        mCheckBoxPreferenceSavePublic = new CheckBoxPreference(getActivity());
        mCheckBoxPreferenceSavePublic.setKey(Preferences.PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC);
        mCheckBoxPreferenceSavePublic.setTitle(R.string.settings_general_save_public);
        mCheckBoxPreferenceSavePublic.setSummary(R.string.settings_general_save_public_desc);
        mCheckBoxPreferenceSavePublic.setChecked(false);
        // Below M storage permission is granted at install time, so no listener is attached and
        // the box toggles freely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCheckBoxPreferenceSavePublic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Unchecking is always accepted; only a change to checked can be refused.
                    boolean checked = (Boolean) newValue;

                    if (checked) {
                        if (!checkWriteExternalStoragePermission()) {
                            // The system asks for a rationale when the user has denied the
                            // permission before without choosing not to be asked again, so an
                            // explanation dialog comes first.
                            if (shouldShowWriteExternalStoragePermissionRequest()) {
                                showWriteExternalStoragePermissionDialog();
                            } else {
                                requestWriteExternalStoragePermission();
                            }

                            // Returning false vetoes the click, so the box stays unchecked while
                            // the permission request is pending.
                            return false;
                        }
                    }

                    return true;
                }
            });
        }

        CheckBoxPreference checkBoxPreferenceLed = new CheckBoxPreference(getActivity());
        checkBoxPreferenceLed.setKey(Preferences.PREFERENCE_KEY_SETTINGS_LED);
        checkBoxPreferenceLed.setTitle(R.string.settings_show_led);
        checkBoxPreferenceLed.setSummary(R.string.settings_show_led_desc);
        checkBoxPreferenceLed.setChecked(false);

        CheckBoxPreference checkBoxPreferenceAutomaticPlayback = new CheckBoxPreference(getActivity());
        checkBoxPreferenceAutomaticPlayback.setKey(Preferences.PREFERENCE_KEY_SETTINGS_AUTOMATIC_PLAYBACK);
        checkBoxPreferenceAutomaticPlayback.setTitle(R.string.settings_automatic_playback);
        checkBoxPreferenceAutomaticPlayback.setSummary(R.string.settings_automatic_playback_desc);
        checkBoxPreferenceAutomaticPlayback.setChecked(true);

        CheckBoxPreference checkBoxPreferencePlaybackOrder = new CheckBoxPreference(getActivity());
        checkBoxPreferencePlaybackOrder.setKey(Preferences.PREFERENCE_KEY_SETTINGS_REVERSE_PLAYBACK_ORDER);
        checkBoxPreferencePlaybackOrder.setTitle(R.string.settings_playback_order);
        checkBoxPreferencePlaybackOrder.setSummary(R.string.settings_playback_order_desc);
        checkBoxPreferencePlaybackOrder.setChecked(false);

        categoryGeneral.addPreference(mCheckBoxPreferenceSavePublic);
        categoryGeneral.addPreference(checkBoxPreferenceLed);
        categoryGeneral.addPreference(checkBoxPreferenceAutomaticPlayback);
        categoryGeneral.addPreference(checkBoxPreferencePlaybackOrder);

        // Podcasts
        String[] podcastIdentifiers = getResources().getStringArray(R.array.podcast_identifier);
        String[] podcastNames = getResources().getStringArray(R.array.podcast_name);

        for (int i = 0; i < podcastIdentifiers.length; i++) {
            PreferenceCategory categoryPodcast = new PreferenceCategory(getActivity());
            categoryPodcast.setTitle(podcastNames[i]);
            preferenceScreen.addPreference(categoryPodcast);

            CheckBoxPreference checkBoxPreferenceShow = new CheckBoxPreference(getActivity());
            // Each podcast gets its own key: for identifier "abc" the key is the show prefix
            // followed by "abc". onSharedPreferenceChanged relies on this prefix.
            checkBoxPreferenceShow.setKey(Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST + podcastIdentifiers[i]);
            checkBoxPreferenceShow.setTitle(R.string.settings_show_podcast);
            checkBoxPreferenceShow.setSummary(R.string.settings_show_podcast_desc);
            checkBoxPreferenceShow.setChecked(true);

            CheckBoxPreference checkBoxPreferenceNotify = new CheckBoxPreference(getActivity());
            checkBoxPreferenceNotify.setKey(Preferences.PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST + podcastIdentifiers[i]);
            checkBoxPreferenceNotify.setTitle(R.string.settings_notify_podcast);
            checkBoxPreferenceNotify.setSummary(R.string.settings_notify_podcast_desc);
            checkBoxPreferenceNotify.setChecked(false);

            CheckBoxPreference checkBoxPreferenceDownload = new CheckBoxPreference(getActivity());
            checkBoxPreferenceDownload.setKey(Preferences.PREFERENCE_KEY_SETTINGS_DOWNLOAD_PODCAST + podcastIdentifiers[i]);
            checkBoxPreferenceDownload.setTitle(R.string.settings_download_podcast);
            checkBoxPreferenceDownload.setSummary(R.string.settings_download_podcast_desc);
            checkBoxPreferenceDownload.setChecked(false);

            categoryPodcast.addPreference(checkBoxPreferenceShow);
            categoryPodcast.addPreference(checkBoxPreferenceNotify);
            categoryPodcast.addPreference(checkBoxPreferenceDownload);
        }

        // About
        PreferenceCategory categoryAbout = new PreferenceCategory(getActivity());
        categoryAbout.setTitle(R.string.settings_category_about);
        preferenceScreen.addPreference(categoryAbout);

        Preference preferenceVersion = new Preference(getActivity());
        // Not selectable because it only displays information and has no action.
        preferenceVersion.setSelectable(false);
        preferenceVersion.setTitle(R.string.settings_category_about_version);
        // For version name "1.2" and version code 7 the summary reads "1.2 (Build 7)".
        preferenceVersion.setSummary(BuildConfig.VERSION_NAME + " (Build " + BuildConfig.VERSION_CODE + ")");

        categoryAbout.addPreference(preferenceVersion);

        // The screen is attached only after every category and preference has been added to it.
        setPreferenceScreen(preferenceScreen);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A prefix match catches the show key of every podcast, whatever identifier follows.
        if (key.startsWith(Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST)) {
            Intent i = new Intent();
            i.putExtra(RESULT_ACTIVE_CHANGED, true);
            // Setting the result here means the calling activity gets it whenever this activity
            // finishes, even after several later changes.
            getActivity().setResult(Activity.RESULT_OK, i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so changes made while paused are
        // not reported.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // also set the checkbox
        if (permissions.length > 0 && grantResults.length > 0) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Setting the box in code, not by a click, stores the value without going
                    // through the change listener set in onCreate.
                    mCheckBoxPreferenceSavePublic.setChecked(true);
                }
            }
        }
    }

    /**
     * Defaults to true so that devices below M, which have no runtime permissions, always pass.
     */
    private boolean checkWriteExternalStoragePermission() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Wraps the support-library check so the listener in onCreate reads as a single decision.
     */
    private boolean shouldShowWriteExternalStoragePermissionRequest() {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * OK goes on to the system permission request; Cancel only closes the dialog and leaves the
     * box unchecked.
     */
    private void showWriteExternalStoragePermissionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_request_header)
                .setMessage(R.string.permission_request_write_external_storage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestWriteExternalStoragePermission();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void requestWriteExternalStoragePermission() {
        // Fragment.requestPermissions exists only from API 23, hence the version guard; below it
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }
}
