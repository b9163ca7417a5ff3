/*
 * Runs the game in an SDL activity: it turns launcher intent extras into the engine's command line
 * and lays a row of touch controls over the bottom-right corner. The buttons report taps through
 * nativeRequestControl, each sending one of three bit flags. setAvailableControls receives a mask
 * of those same bits and decides which buttons appear. That mask is also kept so that a VOLUME_UP
 * press can act as Continue. System bars are hidden at creation and again each time focus returns,
 * and an insets listener keeps the row clear of any bars that remain.
 */
package com.renlenor.hotd2evolved;

import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;

public final class GameActivity extends SDLActivity {
  /**
   * Intent extra keys read by getArguments; they are package-private, so other classes in this
   * package can use the same names.
   */
  static final String EXTRA_AUDIO = "audio";
  static final String EXTRA_DRIVER_DIRECTORY = "vulkan_driver_directory";
  static final String EXTRA_DRIVER_LIBRARY = "vulkan_driver_library";
  static final String EXTRA_GRAPHICS_MODE = "graphics_mode";
  static final String EXTRA_ONLINE = "online";
  static final String EXTRA_RENDER_HEIGHT = "render_height";
  static final String EXTRA_VIEWPORT = "viewport";

  /**
   * Bit flags: nativeRequestControl is passed a single bit, while setAvailableControls receives
   * any combination, e.g. 5 means Continue plus Escape.
   */
  private static final int CONTROL_CONTINUE = 1 << 0;
  private static final int CONTROL_RELOAD = 1 << 1;
  private static final int CONTROL_ESCAPE = 1 << 2;

  private LinearLayout controlsRow;
  private ImageButton escapeButton;
  private ImageButton reloadButton;
  private ImageButton continueButton;
  /**
   * Last mask passed to setAvailableControls; it is written on the UI thread and read by
   * dispatchKeyEvent.
   */
  private int availableControls;
  /**
   * True from a VOLUME_UP press that fired Continue until that press is released, so its repeats
   * and its release are swallowed.
   */
  private boolean continueVolumeHeld;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If SDLActivity finished itself during onCreate, nothing below runs and controlsRow stays
    // null, which setAvailableControls checks for.
    if (isFinishing()) return;
    // Posted rather than called directly, so the bars are hidden once the decor view has been
    // processed; it runs again on every focus gain.
    getWindow().getDecorView().post(this::hideSystemBars);

    controlsRow = new LinearLayout(this);
    // The row stays hidden until setAvailableControls gets a non-zero mask; buttons are added left
    // to right as Escape, Reload, Continue.
    controlsRow.setVisibility(View.GONE);
    escapeButton = addControl("Pausar", CONTROL_ESCAPE, R.drawable.ic_game_pause, 0xfff1ddd2);
    reloadButton = addControl("Recargar", CONTROL_RELOAD, R.drawable.ic_game_reload, 0xfff4d699);
    continueButton = addControl("Continuar", CONTROL_CONTINUE, R.drawable.ic_game_continue, 0xffffb9ac);

    // At density 2.75, dp(16) is Math.round(44.0) = 44 px; the listener below adds the bar insets
    // on top of this base margin.
    int margin = dp(16);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
    params.bottomMargin = margin;
    params.rightMargin = margin;
    addContentView(controlsRow, params);
    // Keep the controls clear of the system bars and the display cutout.
    controlsRow.setOnApplyWindowInsetsListener((view, windowInsets) -> {
      Insets insets;
      // On API 30+ the display cutout is included; older releases read only the right and bottom
      // system window insets, which are the edges this corner touches.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      } else {
        insets = Insets.of(0, 0,
            windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
      }
      // The layout params are reset only when a margin changes, so repeated inset dispatches don't
      // each request a new layout. Example: a 44 px base and a 126 px bottom bar give bottomMargin
      // 170.
      if (params.rightMargin != margin + insets.right ||
          params.bottomMargin != margin + insets.bottom) {
        params.rightMargin = margin + insets.right;
        params.bottomMargin = margin + insets.bottom;
        view.setLayoutParams(params);
      }
      return windowInsets;
    });
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars revealed by a swipe or by another window are hidden again when focus returns, unless
    // the activity is finishing.
    if (hasFocus && !isFinishing()) hideSystemBars();
  }

  private void hideSystemBars() {
    Window window = getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Lets content draw under the bar areas; with this behavior, a swipe from an edge shows the
      // bars only transiently.
      window.setDecorFitsSystemWindows(false);
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    } else {
      // Older releases use the visibility flags instead; IMMERSIVE_STICKY gives the same
      // swipe-to-peek behavior.
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel: 48 dp at density 2.0 is 96 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Builds one hidden 48 dp square button, appends it to controlsRow with an 8 dp start margin,
   * and returns it, so controlsRow must already exist. A tap sends the given control bit to native
   * code.
   */
  private ImageButton addControl(String description, int control, int icon, int color) {
    ImageButton button = new ImageButton(this);
    button.setContentDescription(description);
    button.setImageResource(icon);
    button.setImageTintList(ColorStateList.valueOf(color));
    button.setScaleType(ImageView.ScaleType.CENTER);
    // Clears any theme tint so the dark gradient below is drawn with its own colors.
    button.setBackgroundTintList(null);
    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xe52b2220, 0xf2151110});
    background.setCornerRadius(dp(10));
    // The border keeps the RGB of the icon color and replaces its alpha with 0x89, so each outline
    // matches its icon at partial opacity.
    background.setStroke(dp(1), (color & 0x00ffffff) | 0x89000000);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x38ffffff), background, null));
    button.setPadding(0, 0, 0, 0);
    button.setElevation(dp(3));
    // Not focusable, so key focus and key events are never directed to these buttons.
    button.setFocusable(false);
    button.setVisibility(View.GONE);
    button.setOnClickListener(view -> nativeRequestControl(control));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
    params.setMarginStart(dp(8));
    controlsRow.addView(button, params);
    return button;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // VOLUME_UP triggers Continue while it is available; the repeats and the
    // release of that same press are consumed as well.
    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
      // This is the release of the press that fired Continue: clear the flag and consume the event
      // instead of passing it on.
      if (event.getAction() == KeyEvent.ACTION_UP && continueVolumeHeld) {
        continueVolumeHeld = false;
        return true;
      }
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // Repeats of a held press are swallowed, and any new press clears a stale flag. Only a
        // first DOWN (repeat 0), with Continue in the mask and the window focused, fires Continue;
        // everything else falls through to super.
        if (event.getRepeatCount() > 0 && continueVolumeHeld) return true;
        continueVolumeHeld = false;
        if (event.getRepeatCount() == 0 && (availableControls & CONTROL_CONTINUE) != 0 &&
            hasWindowFocus()) {
          continueVolumeHeld = true;
          nativeRequestControl(CONTROL_CONTINUE);
          return true;
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * May be called from any thread: the work is posted to the UI thread and skipped when the
   * activity is finishing or destroyed, or when onCreate returned early.
   */
  public void setAvailableControls(int controls) {
    runOnUiThread(() -> {
      if (isFinishing() || isDestroyed() || controlsRow == null) return;
      availableControls = controls;
      // A set Escape bit means paused. The escape button then shows the pause icon if Reload is
      // also set, and otherwise the continue icon with the label Reanudar.
      boolean paused = (controls & CONTROL_ESCAPE) != 0;
      boolean reloadAvailable = (controls & CONTROL_RELOAD) != 0;
      if (paused) {
        escapeButton.setImageResource(reloadAvailable
            ? R.drawable.ic_game_pause : R.drawable.ic_game_continue);
        escapeButton.setContentDescription(reloadAvailable ? "Pausar" : "Reanudar");
      }
      escapeButton.setVisibility(paused ? View.VISIBLE : View.GONE);
      // Example: mask 4 (Escape only) makes escape show the continue icon and hides continue with
      // GONE. Reload becomes INVISIBLE, so it keeps its slot and escape doesn't shift to the edge.
      // Mask 0 hides the whole row.
      reloadButton.setVisibility(reloadAvailable ? View.VISIBLE : paused ? View.INVISIBLE : View.GONE);
      continueButton.setVisibility((controls & CONTROL_CONTINUE) != 0 ? View.VISIBLE : View.GONE);
      controlsRow.setVisibility(controls == 0 ? View.GONE : View.VISIBLE);
      // Asks for insets to be dispatched again, so the margins match the current bars when the row
      // becomes visible.
      if (controls != 0) controlsRow.requestApplyInsets();
    });
  }

  @Override
  protected String[] getArguments() {
    // Defaults used when an extra is missing: viewport 4:3, render height 480, audio on, online
    // off.
    String viewport = getIntent().getStringExtra(EXTRA_VIEWPORT);
    if (viewport == null) viewport = "4:3";
    List<String> arguments = new ArrayList<>(Arrays.asList(
        "game", "--renderer", "sdlgpu", "--input", "touch",
        "--no-update-check", "--viewport", viewport,
        "--android-render-height", Integer.toString(getIntent().getIntExtra(EXTRA_RENDER_HEIGHT, 480))));
    String graphicsMode = getIntent().getStringExtra(EXTRA_GRAPHICS_MODE);
    // Only pc and naomi are forwarded; any other value, or none, leaves out --graphics-mode.
    if ("pc".equals(graphicsMode) || "naomi".equals(graphicsMode)) {
      arguments.add("--graphics-mode");
      arguments.add(graphicsMode);
    }
    if (getIntent().getBooleanExtra(EXTRA_AUDIO, true)) arguments.add("--audio");
    if (getIntent().getBooleanExtra(EXTRA_ONLINE, false)) arguments.add("--online");
    String driverDirectory = getIntent().getStringExtra(EXTRA_DRIVER_DIRECTORY);
    String driverLibrary = getIntent().getStringExtra(EXTRA_DRIVER_LIBRARY);
    // The custom Vulkan driver flags, together with this app's native library directory, are added
    // only when both extras are present.
    if (driverDirectory != null && driverLibrary != null) {
      arguments.addAll(Arrays.asList(
          "--vulkan-driver-dir", driverDirectory,
          "--vulkan-driver-lib", driverLibrary,
          "--native-lib-dir", getApplicationInfo().nativeLibraryDir));
    }
    return arguments.toArray(new String[0]);
  }

  /**
   * Implemented in native code; it receives a single CONTROL_* bit, from a button tap or from
   * VOLUME_UP.
   */
  private static native void nativeRequestControl(int control);
}
