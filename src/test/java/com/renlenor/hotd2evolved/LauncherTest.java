/*
 * Checks the launcher screen's states and its stored choices. It asks for data or is ready
 * depending on files/game. The language spinner is saved in shared preferences, and a new launcher
 * restores the three setting spinners and the sound switch. Views are found by their shown text,
 * so the expected strings follow the launcher's language.
 */
package com.renlenor.hotd2evolved;

import static com.renlenor.hotd2evolved.TestFiles.idle;
import static com.renlenor.hotd2evolved.TestFiles.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private static DataActivity open() {
    DataActivity launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    // Runs what the launcher posted while opening, so the screen reflects whether game data
    // exists.
    idle();
    return launcher;
  }

  @Test
  public void withoutDataAsksForItAndKeepsPlayOff() {
    DataActivity launcher = open();
    assertTrue(view(launcher, R.string.launcher_needs_data).isShown());
    assertFalse(view(launcher, R.string.launcher_play).isEnabled());
    assertFalse(view(launcher, R.string.launcher_online).isEnabled());
    assertTrue(view(launcher, R.string.launcher_import).isShown());
  }

  @Test
  public void withDataIsReady() throws Exception {
    // One texture file is enough for a folder the launcher counts as game data.
    TestFiles.game(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("game"), 1);
    DataActivity launcher = open();
    assertTrue(view(launcher, R.string.launcher_ready).isShown());
    assertTrue(view(launcher, R.string.launcher_play).isEnabled());
    assertTrue(view(launcher, R.string.launcher_online).isEnabled());
    assertEquals(View.GONE, view(launcher, R.string.launcher_import).getVisibility());
  }

  @Test
  public void choosingEnglishStoresItAndRecreatesInEnglish() {
    ActivityController<DataActivity> controller =
        Robolectric.buildActivity(DataActivity.class).setup();
    assertEquals("Jugar", view(controller.get(), R.string.launcher_play).getText().toString());
    ((Spinner) ReflectionHelpers.getField(controller.get(), "language")).setSelection(1);
    idle();
    assertEquals("en", RuntimeEnvironment.getApplication()
        .getSharedPreferences("launcher_language", Context.MODE_PRIVATE).getString("language", ""));
    assertEquals("Play", view(controller.get(), R.string.launcher_play).getText().toString());
  }

  @Test
  public void settingsComeBackOnANewLauncher() {
    DataActivity first = open();
    for (String name : new String[] {"displayFormat", "renderResolution", "graphicsMode"}) {
      ((Spinner) ReflectionHelpers.getField(first, name)).setSelection(2);
    }
    ((Switch) view(first, R.string.launcher_sound)).setChecked(false);
    // Idling lets the changed choices be handled before the second launcher reads them.
    idle();
    DataActivity second = open();
    for (String name : new String[] {"displayFormat", "renderResolution", "graphicsMode"}) {
      assertEquals(name, 2, ((Spinner) ReflectionHelpers.getField(second, name)).getSelectedItemPosition());
    }
    assertFalse(((Switch) view(second, R.string.launcher_sound)).isChecked());
  }

  @Test
  public void onlineHelpShowsItsDialog() {
    DataActivity launcher = open();
    view(launcher, R.string.launcher_online_help).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(launcher.getString(R.string.launcher_code_title), shadowOf(dialog).getTitle());
  }
}
