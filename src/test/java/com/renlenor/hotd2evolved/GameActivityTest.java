/*
 * Checks GameActivity from the outside. It reads the engine command line built from intent extras
 * through the private getArguments. It sets the on-screen controls with setAvailableControls and
 * reads their requests back from the SDL log. Each test starts a fresh activity through start,
 * which points the given intent at GameActivity.
 */
package com.renlenor.hotd2evolved;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  private static final String BASE = "game --renderer sdlgpu --input touch --no-update-check";

  private static GameActivity start(Intent intent) {
    return Robolectric.buildActivity(GameActivity.class,
        intent.setClass(RuntimeEnvironment.getApplication(), GameActivity.class)).setup().get();
  }

  private static String arguments(Intent intent) {
    return String.join(" ", ReflectionHelpers.<String[]>callInstanceMethod(start(intent), "getArguments"));
  }

  private static List<String> controls() {
    List<String> sent = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
      // Strips the 19-character prefix, so the list holds one control code per request, in the
      // order the codes were sent.
      if (item.msg.startsWith("Control requested: ")) sent.add(item.msg.substring(19));
    }
    return sent;
  }

  @Test
  public void commandLineForwardsOnlyKnownModesAndCompleteDrivers() {
    // With no extras, the defaults are 4:3, height 480 and audio on.
    assertEquals(BASE + " --viewport 4:3 --android-render-height 480 --audio", arguments(new Intent()));
    // Audio false drops --audio, and a known graphics mode is forwarded as --graphics-mode.
    assertEquals(BASE + " --viewport window --android-render-height 360 --graphics-mode pc",
        arguments(new Intent().putExtra("viewport", "window").putExtra("render_height", 360)
            .putExtra("graphics_mode", "pc").putExtra("audio", false)));
    // An unknown graphics mode and a driver directory without a library are both left out.
    assertEquals(BASE + " --viewport 4:3 --android-render-height 480 --audio",
        arguments(new Intent().putExtra("graphics_mode", "dreamcast")
            .putExtra("vulkan_driver_directory", "/drivers/x")));
    String nativeDir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
    // The driver flags are sent only when both directory and library are given, and they are
    // followed by the app's native library directory.
    assertEquals(BASE + " --viewport 4:3 --android-render-height 480 --audio --vulkan-driver-dir"
            + " /drivers/x --vulkan-driver-lib libx.so --native-lib-dir " + nativeDir,
        arguments(new Intent().putExtra("vulkan_driver_directory", "/drivers/x")
            .putExtra("vulkan_driver_library", "libx.so")));
  }

  @Test
  public void maskShowsHidesAndKeepsTheSlotsOfTheControls() {
    GameActivity game = start(new Intent());
    View row = ReflectionHelpers.getField(game, "controlsRow");
    ImageButton escape = ReflectionHelpers.getField(game, "escapeButton");
    ImageButton reload = ReflectionHelpers.getField(game, "reloadButton");
    ImageButton resume = ReflectionHelpers.getField(game, "continueButton");
    // Each row is a mask and what it is expected to show. Reload is INVISIBLE rather than GONE for
    // masks 4 and 5, so it keeps its slot in the row.
    int[][] expected = {
        // mask, row, escape, reload, continue, escape icon
        {0, View.GONE, View.GONE, View.GONE, View.GONE, R.drawable.ic_game_pause},
        {4, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.GONE, R.drawable.ic_game_continue},
        {5, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, R.drawable.ic_game_continue},
        {7, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, R.drawable.ic_game_pause},
    };
    for (int[] state : expected) {
      game.setAvailableControls(state[0]);
      assertArrayEquals("mask " + state[0], state, new int[] {state[0], row.getVisibility(),
          escape.getVisibility(), reload.getVisibility(), resume.getVisibility(),
          shadowOf(escape.getDrawable()).getCreatedFromResId()});
      // The description follows the icon: Pausar with the pause icon, Reanudar with the continue
      // icon.
      assertEquals(state[5] == R.drawable.ic_game_pause ? "Pausar" : "Reanudar",
          escape.getContentDescription());
    }
    // Mask 7 is still set, so all three buttons are shown. Escape, reload and continue are
    // expected to send 4, 2 and 1, the mask bits they stand for.
    escape.performClick();
    reload.performClick();
    resume.performClick();
    assertEquals(Arrays.asList("4", "2", "1"), controls());
  }

  @Test
  public void volumeUpSendsContinueOncePerPressWhileAvailable() {
    GameActivity game = start(new Intent());
    game.setAvailableControls(1);
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
    // This press comes before the window has focus, so it is expected to request nothing.
    game.dispatchKeyEvent(down);
    assertEquals(Arrays.asList(), controls());
    ShadowViewRootImpl root = Shadow.extract(game.getWindow().getDecorView().getViewRootImpl());
    // Gives the window focus through its view root and runs what that posted, after which
    // volume-up is handled.
    root.callWindowFocusChanged(true);
    TestFiles.idle();
    assertTrue(game.dispatchKeyEvent(down));
    // The key repeat and the release are both consumed, yet the whole press must send continue
    // only once.
    assertTrue(game.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 1, 1)));
    assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
    assertEquals(Arrays.asList("1"), controls());
    // Mask 4 lacks the continue bit, so a further press must send nothing.
    game.setAvailableControls(4);
    game.dispatchKeyEvent(down);
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(Arrays.asList("1"), controls());
  }
}
