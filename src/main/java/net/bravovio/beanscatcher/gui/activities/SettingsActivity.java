package net.bravovio.beanscatcher.gui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.bravovio.beanscatcher.gui.fragments.SettingsActivityFragment;

/**
 * Shows SettingsActivityFragment, which builds the screen and sets this activity's result when a
 * podcast's visibility changes.
 */
public class SettingsActivity extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The fragment manager keeps the fragment across a re-creation, so it is added only once.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .replace(android.R.id.content, new SettingsActivityFragment())
          .commit();
    }
  }
}
