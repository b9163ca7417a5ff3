/*
 * Checks that the launcher's play and online buttons start GameActivity with the chosen settings.
 * It looks at the started intent's extras, the line logged to android-launcher.log, and the engine
 * command line that GameActivity logs under the SDL tag once built from that intent. setUp writes
 * a one-texture game folder so that both buttons are enabled.
 */
package com.renlenor.hotd2evolved;

import static com.renlenor.hotd2evolved.TestFiles.idle;
import static com.renlenor.hotd2evolved.TestFiles.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private Path files;
  private DataActivity launcher;

  @Before
  public void setUp() throws Exception {
    files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
    TestFiles.game(files.resolve("game"), 1);
    launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    // Runs what the launcher posted while opening, so that its ready state is in place before a
    // button is pressed.
    idle();
  }

  /** Starts the game screen from the intent the launcher started; returns the engine's line. */
  static String engineLine(Intent started) {
    assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    Robolectric.buildActivity(GameActivity.class, started).setup();
    // Both tests expect the first SDL log line to be the engine arguments.
    return ShadowLog.getLogsForTag("SDL").get(0).msg;
  }

  @Test
  public void playStartsTheGameWithTheDefaults() throws Exception {
    view(launcher, R.string.launcher_play).performClick();
    // The play press itself is expected to have written this scene file before the started intent
    // is read.
    assertTrue(Files.isRegularFile(files.resolve("scenes/st1_play.scene")));
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals("4:3", started.getStringExtra("viewport"));
    assertEquals(480, started.getIntExtra("render_height", 0));
    // With no chosen graphics mode, no extra is sent. The launcher log shows the game setting, and
    // the command line has no --graphics-mode.
    assertNull(started.getStringExtra("graphics_mode"));
    assertTrue(started.getBooleanExtra("audio", false));
    assertFalse(started.getBooleanExtra("online", true));
    assertTrue(new String(Files.readAllBytes(files.resolve("android-launcher.log"))).contains(
        "Launch game, display 4:3, render height 480, graphics game setting, audio on,"
            + " Vulkan driver system"));
    assertEquals("Engine arguments: game --renderer sdlgpu --input touch --no-update-check"
        + " --viewport 4:3 --android-render-height 480 --audio", engineLine(started));
  }

  @Test
  public void onlineStartsTheGameWithTheChosenSettings() throws Exception {
    ((Spinner) ReflectionHelpers.getField(launcher, "displayFormat")).setSelection(1);
    ((Spinner) ReflectionHelpers.getField(launcher, "renderResolution")).setSelection(2);
    ((Spinner) ReflectionHelpers.getField(launcher, "graphicsMode")).setSelection(2);
    ((Switch) view(launcher, R.string.launcher_sound)).setChecked(false);
    // Online is expected to pass online true and add --online, while sound off drops --audio.
    view(launcher, R.string.launcher_online).performClick();
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals("16:9", started.getStringExtra("viewport"));
    assertEquals(960, started.getIntExtra("render_height", 0));
    assertEquals("naomi", started.getStringExtra("graphics_mode"));
    assertFalse(started.getBooleanExtra("audio", true));
    assertTrue(started.getBooleanExtra("online", false));
    assertTrue(new String(Files.readAllBytes(files.resolve("android-launcher.log"))).contains(
        "Launch online, display 16:9, render height 960, graphics naomi, audio off"));
    assertEquals("Engine arguments: game --renderer sdlgpu --input touch --no-update-check"
        + " --viewport 16:9 --android-render-height 960 --graphics-mode naomi --online",
        engineLine(started));
  }
}
