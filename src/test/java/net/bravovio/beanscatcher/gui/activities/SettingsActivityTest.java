/*
 * Drives SettingsActivity by clicking rows of its preference list. The first test reaches the
 * screen through MainActivity's menu, hides a podcast, and hands the settings result back to
 * MainActivity by hand, which then finishes and restarts without that tab. The second runs the
 * storage permission request behind the public-folder setting: denied straight away, then granted
 * after the rationale dialog. answer must follow a tap that sent a request, since it takes the
 * next activity started for a result.
 */
package net.bravovio.beanscatcher.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.bravovio.beanscatcher.AppHost;
import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule public AppHost host = new AppHost();

    /** Taps the settings row of the preference with this key. */
    private void tap(SettingsActivity settings, String key) {
        // The preference fragment lists its rows in android.R.id.list, and each adapter item is a
        // Preference.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // A row view built for this position is clicked through the list, as a tap on it
                // would be.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A key with no row fails the test and names the key.
        throw new AssertionError(key);
    }

    @Test public void theMenuOpensTheSettingsAndHidingAPodcastRestartsWithoutItsTab() {
        ActivityController<MainActivity> main = AppHost.launch(new Intent());
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // The menu item starts SettingsActivity for a result, which Robolectric records instead of
        // running.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        // The settings screen is built from the intent that MainActivity started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Preference) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // Adapter order: the general section, then Show, Notify and Download under each podcast,
        // then About.
        assertEquals("[General, Save to the public folder, LED, Automatic playback, Reverse order, "
                + "Morning Brew, Show, Notify, Download, Deep Roast, Show, Notify, Download, "
                + "Decaf Talk, Show, Notify, Download, About, Version]", titles.toString());

        // Unchecks Show for deep_roast, which changes the settings result.
        tap(settings, Preferences.PREFERENCE_KEY_SETTINGS_SHOW_PODCAST + "deep_roast");
        settings.onBackPressed();
        // The result code and intent are handed to MainActivity's onActivityResult by hand.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(main.get().isFinishing());
        // The finished activity is taken down, and idle runs the work posted meanwhile.
        main.pause().stop().destroy();
        AppHost.idle();

        // The activity that MainActivity started next is launched as the restart.
        MainActivity restarted = AppHost.launch(shadowOf(host.app).getNextStartedActivity()).get();
        TabLayout tabs = (TabLayout) restarted.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // deep_roast is gone, so Decaf Talk is the second of two tabs.
        assertEquals("Decaf Talk", tabs.getTabAt(1).getText().toString());
    }

    @Test public void savePublicIsCheckedOnlyOnceTheStoragePermissionIsGranted() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference savePublic = (CheckBoxPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(Preferences.PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC);

        // Without a rationale flag, the tap sends the permission request at once.
        tap(settings, Preferences.PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC);
        answer(settings, PackageManager.PERMISSION_DENIED);
        assertFalse(savePublic.isChecked());

        // Where Android asks for a rationale, the dialog comes before the request.
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        tap(settings, Preferences.PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC);
        assertEquals(settings.getString(R.string.permission_request_write_external_storage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button sends the request, and until it is answered the box stays unchecked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(savePublic.isChecked());
        // A grant is the only answer that checks the box.
        answer(settings, PackageManager.PERMISSION_GRANTED);
        assertTrue(savePublic.isChecked());
    }

    /** The permission controller's answer to the fragment's request, as Android hands it back. */
    private void answer(SettingsActivity settings, int result) {
        // The fragment's permission request shows up here as an activity started for a result.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        // A grant is also recorded with the application, so a later permission check agrees with
        // the answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(host.app).grantPermissions(names);
        // Results come back as the names with one result per name.
        shadowOf(settings).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }
}
