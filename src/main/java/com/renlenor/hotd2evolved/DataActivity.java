/*
 * Builds the launcher screen in code, keeps the player's settings in preferences, and hands them
 * to GameActivity as intent extras when a game starts. The language choice lives in its own
 * preferences file and is applied in attachBaseContext, so changing it stores the value and
 * recreates the activity. The other settings live in the activity's private preferences and are
 * saved as soon as a control changes. Data import, driver install and report building run on one
 * background worker and post their results back with runOnUiThread. Driver and GPU state comes
 * from small files in the app files directory and is re-read on every resume.
 */
package com.renlenor.hotd2evolved;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Imports the playable game data and starts the renderer. */
public final class DataActivity extends Activity {
    /**
     * Preference keys for the activity-private settings; the driver key stores a driver id, where
     * an empty string means the system driver.
     */
    private static final String GRAPHICS_MODE_SETTING = "graphics_mode";
    private static final String DRIVER_SETTING = "vulkan_driver";
    private static final String RESOLUTION_SETTING = "render_resolution";
    private static final String VIEWPORT_SETTING = "display_format";
    private static final String AUDIO_SETTING = "game_audio";
    private static final String LANGUAGE_SETTING = "language";
    /**
     * Separate preferences file, so attachBaseContext can read the language from the base context
     * before the activity's own preferences are used.
     */
    private static final String LANGUAGE_PREFS = "launcher_language";
    /**
     * Indexed by languageIndex and by the language spinner's position, in the same order as its
     * labels.
     */
    private static final String[] LANGUAGES = {"es", "en"};
    /**
     * launch indexes VIEWPORTS, RENDER_HEIGHTS and GRAPHICS_MODES by spinner position, so each
     * must line up entry for entry with its resource array.
     */
    private static final String[] VIEWPORTS = {"4:3", "16:9", "window"};
    private static final int[] RENDER_HEIGHTS = {360, 480, 960};
    /** Null keeps the game's own graphics setting. */
    private static final String[] GRAPHICS_MODES = {null, "pc", "naomi"};
    /**
     * Request codes that tell the two document pickers apart in onActivityResult.
     */
    private static final int PICK_DATA = 1;
    private static final int PICK_DRIVER = 2;
    /**
     * Asset path of the scene descriptor, also used as the relative path of its copy under the
     * files directory.
     */
    private static final String SCENE = "scenes/st1_play.scene";
    private static final int GOLD = 0xffe4bc85;
    private static final int TEXT = 0xfff8ede2;
    private static final int MUTED = 0xffc7b9af;
    private static final int EDGE = 0xff54403b;

    /** Single worker runs background tasks one after another. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * App files directory; game data, drivers, the scene copy and the state files all resolve
     * against it.
     */
    private Path files;
    private Button select;
    private Button play;
    private Button online;
    private TextView status;
    private Spinner language;
    /**
     * Set in attachBaseContext before onCreate runs; 0 is Spanish, 1 is English.
     */
    private int languageIndex;
    private Spinner displayFormat;
    private Spinner renderResolution;
    private Spinner graphicsMode;
    private Switch audio;
    private Spinner driver;
    private TextView gpuInfo;
    private Button removeDriver;
    /**
     * Installed custom drivers in spinner order, offset by one because position 0 is the system
     * entry.
     */
    private List<VulkanDrivers.Driver> drivers = new java.util.ArrayList<>();

    /**
     * Both files are read from the files directory through readSmallFile.
     */
    private static final String DRIVER_STATE = "vulkan-driver.state";
    private static final String GPU_INFO = "gpu-info.txt";

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = base.getSharedPreferences(LANGUAGE_PREFS, MODE_PRIVATE);
        // Only an exact "en" selects English; a missing key defaults to "es", and any other value
        // also gives index 0.
        languageIndex = "en".equals(preferences.getString(LANGUAGE_SETTING, "es")) ? 1 : 0;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(java.util.Locale.forLanguageTag(LANGUAGES[languageIndex]));
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must be set before updateButtons and refreshDrivers, which resolve paths against it.
        files = getFilesDir().toPath();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[] {0xff271c1c, 0xff131117, 0xff0c0b10}));
        FrameLayout safe = new FrameLayout(this);
        scroller.addView(safe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Page column is centred horizontally inside the padded frame, which sits in the scroll
        // view.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, dp(26), 0, dp(24));
        FrameLayout.LayoutParams pageLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        safe.addView(page, pageLayout);
        // Fill small phones but keep the composition centred on tablets and landscape layouts.
        safe.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                        oldRight, oldBottom) -> {
            // Caps the column at 520dp or the padded frame width, whichever is smaller. On a
            // 1080px screen at density 2.75, 1080 - 2*61 = 958px, below dp(520) = 1430, so the
            // page fills the phone.
            int available = Math.min(dp(520), right - left
                    - view.getPaddingLeft() - view.getPaddingRight());
            // Only resets the params when the width changes, because setLayoutParams requests a
            // new layout and would otherwise retrigger this listener each pass.
            if (available > 0 && pageLayout.width != available) {
                pageLayout.width = available;
                page.setLayoutParams(pageLayout);
            }
        });
        int horizontalPadding = dp(22);
        safe.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        // Keep the content clear of system bars and display cutouts.
        safe.setOnApplyWindowInsetsListener((view, insets) -> {
            // Before API 30 the typed insets call is unavailable, so older devices keep only the
            // fixed horizontal padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // Horizontal padding is added on top of the bars so the 22dp margin survives on
                // edge-to-edge screens.
                view.setPadding(bars.left + horizontalPadding, bars.top,
                        bars.right + horizontalPadding, bars.bottom);
            }
            // Insets are returned unconsumed, so the scroll view's other children still receive
            // them.
            return insets;
        });

        ImageView hero = new ImageView(this);
        hero.setImageResource(R.drawable.launcher_art);
        hero.setScaleType(ImageView.ScaleType.FIT_CENTER);
        hero.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams heroLayout = new LinearLayout.LayoutParams(dp(138), dp(138));
        heroLayout.gravity = Gravity.CENTER_HORIZONTAL;
        page.addView(hero, heroLayout);

        TextView title = text("The House of the Dead 2", 28, TEXT);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        addRow(page, title, 12);
        TextView subtitle = text("ANDROID EVOLVED", 12, GOLD);
        subtitle.setLetterSpacing(0.22f);
        subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        subtitle.setGravity(Gravity.CENTER);
        addRow(page, subtitle, 4);

        LinearLayout actions = new LinearLayout(this);
        play = action(getString(R.string.launcher_play), R.drawable.ic_game_continue, true);
        online = action(getString(R.string.launcher_online), R.drawable.ic_launcher_online, false);
        play.setOnClickListener(view -> launch(false));
        online.setOnClickListener(view -> launch(true));
        // Weights 1.2 to 1 make the play button a little wider than the online one.
        actions.addView(play, new LinearLayout.LayoutParams(0, dp(54), 1.2f));
        LinearLayout.LayoutParams onlineLayout = new LinearLayout.LayoutParams(0, dp(54), 1f);
        onlineLayout.setMarginStart(dp(10));
        actions.addView(online, onlineLayout);
        addRow(page, actions, 22);

        LinearLayout settingsPanel = card();
        TextView heading = text(getString(R.string.launcher_settings), 18, TEXT);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        settingsPanel.addView(heading);
        language = addSelector(settingsPanel, R.string.launcher_language,
                new String[] {"Español", "English"});
        // The selection is set before the listener is attached, and the listener ignores a
        // position equal to languageIndex, so the spinner's initial selection callback does not
        // recreate in a loop.
        language.setSelection(languageIndex);
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (languageIndex == position) { return; }
                languageIndex = position;
                getSharedPreferences(LANGUAGE_PREFS, MODE_PRIVATE).edit()
                        .putString(LANGUAGE_SETTING, LANGUAGES[position]).apply();
                // recreate runs attachBaseContext again, which reads the value just written and
                // applies the new locale.
                recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        displayFormat = addSavedSelector(settingsPanel, R.string.launcher_format,
                R.array.launcher_formats, VIEWPORT_SETTING, 0);
        renderResolution = addSavedSelector(settingsPanel, R.string.launcher_resolution,
                R.array.launcher_resolutions, RESOLUTION_SETTING, 1);
        graphicsMode = addSavedSelector(settingsPanel, R.string.launcher_graphics_mode,
                R.array.launcher_graphics_modes, GRAPHICS_MODE_SETTING, 0);
        // Custom drivers need the native hook library; without it the driver controls stay hidden.
        boolean driverSupported = new java.io.File(
                getApplicationInfo().nativeLibraryDir, "libmain_hook.so").isFile();
        LinearLayout driverPanel = new LinearLayout(this);
        driverPanel.setOrientation(LinearLayout.VERTICAL);
        driverPanel.setVisibility(driverSupported ? View.VISIBLE : View.GONE);
        settingsPanel.addView(driverPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Clearing the saved driver when the hook library is absent makes launch find no custom
        // driver, so the system driver is used.
        if (!driverSupported) { settings.edit().putString(DRIVER_SETTING, "").apply(); }
        driver = addSelector(driverPanel, R.string.driver_label, new String[0]);
        driver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the system entry and maps to an empty id; position k maps to
                // drivers.get(k - 1).
                String selected = position > 0 && position <= drivers.size()
                        ? drivers.get(position - 1).id : "";
                settings.edit().putString(DRIVER_SETTING, selected).apply();
                // removeDriver is created further down, but the spinner calls this only after
                // layout, by which point the field is set.
                removeDriver.setEnabled(position > 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        LinearLayout driverActions = new LinearLayout(this);
        Button install = action(getString(R.string.driver_install), 0, false);
        install.setTextSize(14f);
        install.setOnClickListener(view -> pickDriver());
        // Must exist before refreshDrivers, which enables or disables it.
        removeDriver = action(getString(R.string.driver_remove), 0, false);
        removeDriver.setTextSize(14f);
        removeDriver.setOnClickListener(view -> confirmRemoveDriver());
        driverActions.addView(install, new LinearLayout.LayoutParams(0, dp(48), 1.3f));
        LinearLayout.LayoutParams removeLayout = new LinearLayout.LayoutParams(0, dp(48), 1f);
        removeLayout.setMarginStart(dp(8));
        driverActions.addView(removeDriver, removeLayout);
        addRow(driverPanel, driverActions, 6);
        gpuInfo = text("", 12, MUTED);
        // Added to the settings panel rather than the driver panel, so the GPU line stays visible
        // when driver support is hidden.
        addRow(settingsPanel, gpuInfo, 6);
        addRow(driverPanel, text(getString(R.string.driver_help), 12, MUTED), 4);
        // Needs driver, removeDriver and gpuInfo, so it runs only after all three are built.
        refreshDrivers();
        View divider = new View(this);
        divider.setBackgroundColor(0xff493633);
        settingsPanel.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        audio = new Switch(this);
        audio.setText(R.string.launcher_sound);
        audio.setTextColor(TEXT);
        audio.setTextSize(15f);
        audio.setMinHeight(dp(48));
        // Sound defaults to on when no value was saved.
        audio.setChecked(settings.getBoolean(AUDIO_SETTING, true));
        audio.setThumbTintList(new android.content.res.ColorStateList(new int[][] {
                new int[] {android.R.attr.state_checked}, new int[0]
        }, new int[] {GOLD, MUTED}));
        audio.setOnCheckedChangeListener((button, enabled) ->
                settings.edit().putBoolean(AUDIO_SETTING, enabled).apply());
        settingsPanel.addView(audio, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button report = action(getString(R.string.report_option), 0, false);
        report.setMinHeight(dp(48));
        report.setOnClickListener(view -> reviewReport());
        addRow(settingsPanel, report, 7);
        // Each card is added to the page only after its own rows are filled.
        addRow(page, settingsPanel, 16);

        LinearLayout dataPanel = card();
        TextView dataHeading = text(getString(R.string.launcher_data), 16, TEXT);
        dataHeading.setTypeface(Typeface.DEFAULT_BOLD);
        dataPanel.addView(dataHeading);
        status = text("", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addRow(dataPanel, status, 5);
        select = action(getString(R.string.launcher_import), 0, false);
        select.setMinHeight(dp(48));
        select.setOnClickListener(view -> pick());
        addRow(dataPanel, select, 12);
        addRow(page, dataPanel, 12);
        Button help = action(getString(R.string.launcher_online_help), 0, false);
        help.setMinHeight(dp(48));
        help.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(R.string.launcher_code_title)
                .setMessage(R.string.launcher_code_help)
                .setPositiveButton(R.string.launcher_ok, null).show());
        addRow(page, help, 12);

        setContentView(scroller);
        // Sets the status text and enables or disables play, online and import to match whether
        // game data exists.
        updateButtons();
    }

    private int dp(int value) {
        // Rounds dp to pixels: 22dp at density 2.75 is 60.5, which rounds to 61px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Spinner addSavedSelector(LinearLayout parent, int label, int options,
                                     String key, int fallback) {
        // Stores the selected position, not the label, so the saved value does not depend on the
        // current language.
        String[] values = getResources().getStringArray(options);
        Spinner selector = addSelector(parent, label, values);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        int saved = settings.getInt(key, fallback);
        // A saved index outside the array falls back. For example, a saved 5 with three options
        // selects the fallback.
        selector.setSelection(saved >= 0 && saved < values.length ? saved : fallback);
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This also fires once for the initial selection, which writes back the same
                // value.
                settings.edit().putInt(key, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        return selector;
    }

    private Spinner addSelector(LinearLayout parent, int label, String[] options) {
        Spinner selector = new Spinner(this);
        selector.setId(View.generateViewId());
        selector.setBackgroundTintList(android.content.res.ColorStateList.valueOf(GOLD));
        TextView labelView = text(getString(label), 13, MUTED);
        // Links the label to the spinner for accessibility; the spinner needs a generated id for
        // this.
        labelView.setLabelFor(selector.getId());
        addRow(parent, labelView, 12);
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(adapter);
        parent.addView(selector, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(45)));
        return selector;
    }

    private void addRow(LinearLayout parent, View child, int topMarginDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(topMarginDp);
        parent.addView(child, layout);
    }

    /**
     * Vertical two-colour gradient with 15dp corners and a 1dp border, shared by cards and
     * buttons.
     */
    private android.graphics.drawable.GradientDrawable surface(int top, int bottom, int border) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
        drawable.setCornerRadius(dp(15));
        drawable.setStroke(dp(1), border);
        return drawable;
    }

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(17), dp(15), dp(17), dp(11));
        card.setBackground(surface(0xff211c20, 0xff1a171d, EDGE));
        return card;
    }

    private Button action(String label, int icon, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // A state list uses its first matching entry, so the not-enabled entry must come before
        // the empty default set; disabled buttons get greyed text.
        button.setTextColor(new android.content.res.ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]
        }, new int[] {0xffb9afa9, TEXT}));
        // Clears the theme tint, which would otherwise recolour the custom gradient background.
        button.setBackgroundTintList(null);
        android.content.res.ColorStateList ripple = android.content.res.ColorStateList
                .valueOf(0x36ffffff);
        int fill = primary ? 0xffa63432 : 0xff302427;
        int stroke = primary ? 0xffc2554a : EDGE;
        int lowerFill = primary ? 0xff7c2228 : 0xff211b22;
        android.graphics.drawable.GradientDrawable shape = surface(fill, lowerFill, stroke);
        button.setBackground(new android.graphics.drawable.RippleDrawable(ripple, shape, null));
        button.setPaddingRelative(dp(16), dp(8), dp(16), dp(8));
        // An icon id of 0 means a text-only button.
        if (icon != 0) {
            android.graphics.drawable.Drawable drawable = getDrawable(icon);
            drawable.setTint(primary ? TEXT : GOLD);
            drawable.setBounds(0, 0, dp(21), dp(21));
            button.setCompoundDrawablesRelative(drawable, null, null, null);
            button.setCompoundDrawablePadding(dp(8));
        }
        return button;
    }

    private void updateButtons() {
        // Data counts as installed when GameDataImport.available accepts the files/game folder;
        // once it does, the import button is hidden.
        boolean installed = GameDataImport.available(files.resolve("game"));
        status.setText(installed ? R.string.launcher_ready : R.string.launcher_needs_data);
        status.setTextColor(installed ? 0xffadd5b7 : MUTED);
        select.setVisibility(installed ? View.GONE : View.VISIBLE);
        select.setEnabled(!installed);
        // Re-enables the language picker that onActivityResult disables for the duration of an
        // import.
        language.setEnabled(true);
        play.setEnabled(installed);
        online.setEnabled(installed);
    }

    private void refreshDrivers() {
        // Rebuilds the list and adapter from disk each time, so installs and removals show up
        // without extra bookkeeping.
        drivers = VulkanDrivers.installed(files);
        List<String> labels = new java.util.ArrayList<>();
        labels.add(getString(R.string.driver_system));
        for (VulkanDrivers.Driver item : drivers) { labels.add(item.label()); }
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        driver.setAdapter(adapter);
        String saved = getPreferences(MODE_PRIVATE).getString(DRIVER_SETTING, "");
        int selection = 0;
        for (int index = 0; index < drivers.size(); ++index) {
            // A saved id that matches no installed driver leaves the selection at 0, the system
            // entry.
            if (drivers.get(index).id.equals(saved)) { selection = index + 1; }
        }
        driver.setSelection(selection);
        // Only a custom driver can be removed, so position 0 disables the button.
        removeDriver.setEnabled(selection > 0);
        String gpu = readSmallFile(GPU_INFO);
        // An empty read covers a missing file, an oversized file and a read error alike, and shows
        // the unknown-GPU text.
        gpuInfo.setText(gpu.isEmpty() ? getString(R.string.driver_gpu_unknown)
                : getString(R.string.driver_gpu, gpu));
    }

    private String readSmallFile(String name) {
        try {
            Path path = files.resolve(name);
            // Files larger than 4096 bytes are treated as absent, which keeps both reads short.
            if (!Files.isRegularFile(path) || Files.size(path) > 4096) { return ""; }
            return new String(Files.readAllBytes(path),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * A present state file describes a custom driver that failed: the first line is a status word
     * and the rest is detail. For "failed\nno library", the status is "failed" and the detail is
     * "no library".
     */
    private void checkDriverState() {
        String value = readSmallFile(DRIVER_STATE);
        if (value.isEmpty()) { return; }
        // Deleted before the dialog is shown, so each report appears once even if deletion of
        // later steps fails.
        try { Files.deleteIfExists(files.resolve(DRIVER_STATE)); } catch (IOException ignored) { }
        String[] separated = value.split("\n", 2);
        String detail = separated.length > 1 ? separated[1].trim() : "";
        GameDiagnostics.record(this, "Custom Vulkan driver " + separated[0]
                + (detail.isEmpty() ? "" : ": " + detail));
        // Falls back to the system driver, then refreshes so the spinner shows position 0.
        getPreferences(MODE_PRIVATE).edit().putString(DRIVER_SETTING, "").apply();
        refreshDrivers();
        new AlertDialog.Builder(this)
                .setTitle(R.string.driver_failed_title)
                .setMessage(getString("failed".equals(separated[0]) ? R.string.driver_failed
                        : R.string.driver_crashed) + (detail.isEmpty() ? "" : "\n\n" + detail))
                .setPositiveButton(R.string.launcher_ok, null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so driver and GPU state written while away are
        // picked up. The list is refreshed before the state check, which may reset the selection.
        if (driver != null) {
            refreshDrivers();
            checkDriverState();
        }
    }

    private void pickDriver() {
        // Accepts any MIME type; VulkanDrivers.install decides whether the chosen file is usable.
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try { startActivityForResult(request, PICK_DRIVER); }
        catch (ActivityNotFoundException failed) {
            Toast.makeText(this, R.string.launcher_no_picker, Toast.LENGTH_SHORT).show();
        }
    }

    private void installDriver(Uri source) {
        Toast.makeText(this, R.string.driver_installing, Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                // Runs on the worker thread; only the preference write, refresh and toast go back
                // to the UI thread.
                VulkanDrivers.Driver installed = VulkanDrivers.install(
                        getContentResolver(), source, files);
                GameDiagnostics.record(this, "Installed Vulkan driver " + installed.name
                        + " (" + installed.library + ")");
                runOnUiThread(() -> {
                    // Saving the new id before refreshDrivers makes the refresh select the new
                    // driver.
                    getPreferences(MODE_PRIVATE).edit()
                            .putString(DRIVER_SETTING, installed.id).apply();
                    refreshDrivers();
                    Toast.makeText(this, getString(R.string.driver_installed, installed.name),
                            Toast.LENGTH_LONG).show();
                });
            } catch (IOException | RuntimeException failure) {
                // VulkanDrivers.Failure carries its own message resource; any other IOException or
                // RuntimeException gets the generic unreadable message.
                int message = failure instanceof VulkanDrivers.Failure
                        ? ((VulkanDrivers.Failure) failure).message : R.string.driver_unreadable;
                Log.e("HOTD2RE", "Vulkan driver import failed", failure);
                GameDiagnostics.record(this, "Vulkan driver import failed: "
                        + getResources().getResourceEntryName(message));
                runOnUiThread(() -> {
                    // The activity may have finished while the worker ran, and showing a dialog on
                    // it then would fail.
                    if (isFinishing() || isDestroyed()) { return; }
                    new AlertDialog.Builder(this).setTitle(R.string.driver_install)
                            .setMessage(message).setPositiveButton(R.string.launcher_ok, null).show();
                });
            }
        });
    }

    private void confirmRemoveDriver() {
        int selected = driver.getSelectedItemPosition();
        // Does nothing for the system entry or a position beyond the current list.
        if (selected <= 0 || selected > drivers.size()) { return; }
        VulkanDrivers.Driver removed = drivers.get(selected - 1);
        new AlertDialog.Builder(this)
                .setTitle(R.string.driver_remove)
                .setMessage(getString(R.string.driver_remove_confirm, removed.name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.driver_remove, (dialog, which) -> {
                    // A failed delete is only logged; the setting is still reset, so the launcher
                    // uses the system driver.
                    try { VulkanDrivers.delete(removed); }
                    catch (IOException failure) {
                        Log.e("HOTD2RE", "Could not delete the Vulkan driver", failure);
                    }
                    getPreferences(MODE_PRIVATE).edit().putString(DRIVER_SETTING, "").apply();
                    refreshDrivers();
                }).show();
    }

    private void pick() {
        // Asks for a folder tree rather than a single file, because the import copies a whole
        // directory.
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(request, PICK_DATA);
        } catch (ActivityNotFoundException failed) {
            status.setText(R.string.launcher_no_picker);
            GameDiagnostics.record(this, "Folder picker unavailable");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Driver results are handled first and return early, so the data path below sees only
        // folder picks.
        if (request == PICK_DRIVER && result == RESULT_OK
                && data != null && data.getData() != null) {
            installDriver(data.getData());
            return;
        }
        if (request != PICK_DATA || result != RESULT_OK || data == null) { return; }
        Uri source = data.getData();
        // Only tree URIs are accepted, since the copy walks the folder as a document tree.
        if (source == null || !DocumentsContract.isTreeUri(source)) { return; }

        select.setEnabled(false);
        // Locked while copying so a language change cannot recreate the activity mid-import.
        language.setEnabled(false);
        status.setText(R.string.launcher_copying);
        worker.execute(() -> {
            try {
                // The local files count shadows the field, so the destination uses this.files.
                // Each progress count is posted to the UI thread as status text.
                int files = GameDataImport.copy(getContentResolver(), source,
                        this.files.resolve("game"), count -> runOnUiThread(
                                () -> status.setText(getString(R.string.launcher_copied, count))));
                Log.i("HOTD2RE", "Imported " + files + " game data files");
                GameDiagnostics.record(this, "Imported game files: " + files);
                // On success, updateButtons hides the import button and enables play.
                runOnUiThread(this::updateButtons);
            } catch (IOException | RuntimeException failure) {
                GameDataImport.Failure localized = failure instanceof GameDataImport.Failure
                        ? (GameDataImport.Failure) failure : null;
                // The log reason is the resource entry name for a localized failure, otherwise the
                // exception's class name.
                String reason = localized == null
                        ? failure.getClass().getSimpleName()
                        : getResources().getResourceEntryName(localized.message);
                // For a missing folder, the first format argument is appended to the log reason.
                if (localized != null && localized.message == R.string.import_missing_folder) {
                    reason = reason + " (" + localized.arguments[0] + ")";
                }
                Log.e("HOTD2RE", "Data import failed: " + reason, failure);
                GameDiagnostics.record(this, "Game data import failed: " + reason);
                runOnUiThread(() -> {
                    // Unlike the success path, failure re-enables both controls directly, so the
                    // user can pick again.
                    status.setText(localized == null ? getString(R.string.launcher_import_error)
                            : getString(localized.message, localized.arguments));
                    select.setEnabled(true);
                    language.setEnabled(true);
                });
            }
        });
    }

    private void launch(boolean online) {
        // Refresh the loose copy of the packaged scene descriptor before every launch.
        try (InputStream packaged = getAssets().open(SCENE)) {
            Path loose = files.resolve(SCENE);
            Files.createDirectories(loose.getParent());
            Files.copy(packaged, loose, StandardCopyOption.REPLACE_EXISTING);
            // getSelectedItemPosition returns -1 when nothing is selected, and Math.max turns that
            // into index 0.
            int viewport = Math.max(0, displayFormat.getSelectedItemPosition());
            // With the default resolution position 1, RENDER_HEIGHTS gives 480.
            int renderHeight = RENDER_HEIGHTS[
                    Math.max(0, renderResolution.getSelectedItemPosition())];
            String graphics = GRAPHICS_MODES[
                    Math.max(0, graphicsMode.getSelectedItemPosition())];
            // A null result means the system driver; the driver extras are then left off the
            // intent.
            VulkanDrivers.Driver customDriver = VulkanDrivers.find(files,
                    getPreferences(MODE_PRIVATE).getString(DRIVER_SETTING, ""));
            GameDiagnostics.record(this, "Launch " + (online ? "online" : "game")
                    + ", display " + VIEWPORTS[viewport]
                    + ", render height " + renderHeight
                    + ", graphics " + (graphics == null ? "game setting" : graphics)
                    + ", audio " + (audio.isChecked() ? "on" : "off")
                    + ", Vulkan driver " + (customDriver == null ? "system"
                            : customDriver.name + " (" + customDriver.library + ")"));
            Intent intent = new Intent(this, GameActivity.class);
            if (customDriver != null) {
                intent.putExtra(GameActivity.EXTRA_DRIVER_DIRECTORY,
                        customDriver.directory.toString())
                        .putExtra(GameActivity.EXTRA_DRIVER_LIBRARY, customDriver.library);
            }
            // A null graphics mode is sent as a null extra, which leaves the game's own graphics
            // setting in place.
            startActivity(intent.putExtra(GameActivity.EXTRA_VIEWPORT, VIEWPORTS[viewport])
                    .putExtra(GameActivity.EXTRA_RENDER_HEIGHT, renderHeight)
                    .putExtra(GameActivity.EXTRA_GRAPHICS_MODE, graphics)
                    .putExtra(GameActivity.EXTRA_AUDIO, audio.isChecked())
                    .putExtra(GameActivity.EXTRA_ONLINE, online));
        } catch (IOException failed) {
            Log.e("HOTD2RE", "Could not prepare the packaged scene descriptor",
                    failed);
            status.setText(R.string.launcher_scene_error);
            GameDiagnostics.record(this, "Starting scene preparation failed: "
                    + failed.getClass().getSimpleName());
        }
    }

    private void reviewReport() {
        // The report text is built on the worker; the dialog is shown on the UI thread only if the
        // activity is still alive.
        worker.execute(() -> {
            String report = getString(R.string.report_issue_intro) + "\n\n"
                    + GameDiagnostics.report(this);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) { return; }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.report_title)
                        .setMessage(getString(R.string.report_instruction) + "\n\n" + report)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.report_copy,
                                (dialog, which) -> copyReport(report, R.string.report_copied))
                        .setPositiveButton(R.string.report_open,
                                (dialog, which) -> openIssue(report)).show();
            });
        });
    }

    private void openIssue(String report) {
        // Title and body go in as query parameters, which the Uri builder encodes.
        Uri request = Uri.parse("https://tracker.example/launcher/issues/new")
                .buildUpon()
                .appendQueryParameter("title", getString(R.string.report_issue_title))
                .appendQueryParameter("body", report)
                .build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, request)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missingBrowser) {
            // Without a browser the report goes to the clipboard instead, with a toast that says
            // why.
            copyReport(report, R.string.report_no_browser);
        }
    }

    private void copyReport(String report, int message) {
        getSystemService(ClipboardManager.class).setPrimaryClip(
                ClipData.newPlainText(getString(R.string.report_title), report));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets queued ones finish; the worker callbacks that
        // show dialogs check isFinishing or isDestroyed first.
        worker.shutdown();
        super.onDestroy();
    }
}
