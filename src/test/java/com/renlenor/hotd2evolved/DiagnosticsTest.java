/*
 * Checks the launcher's diagnostics end to end. Events recorded through GameDiagnostics.record and
 * an android-engine.log written into the files directory feed GameDiagnostics.report, whose text
 * is checked either directly or through the launcher's report dialog. The report helper drives
 * that dialog: the neutral button copies and shows the report, and the positive one opens it as an
 * issue URI.
 */
package com.renlenor.hotd2evolved;

import static com.renlenor.hotd2evolved.TestFiles.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  private Application application;
  private Path files;

  @Before
  public void setUp() {
    application = RuntimeEnvironment.getApplication();
    files = application.getFilesDir().toPath();
  }

  /** Taps the report button and clicks the given button of the dialog it shows. */
  private static void report(DataActivity launcher, int button) throws InterruptedException {
    // The dialog appears only after the tap has been handled, so the count taken here lets the
    // wait below tell the new dialog from an earlier one.
    int shown = ShadowDialog.getShownDialogs().size();
    view(launcher, R.string.report_option).performClick();
    TestFiles.await(() -> ShadowDialog.getShownDialogs().size() > shown);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    TestFiles.idle();
  }

  @Test
  public void reportIsReviewedCopiedAndOpened() throws Exception {
    GameDiagnostics.record(application, "Launch game");
    Files.write(files.resolve("android-engine.log"), "Low latency audio enabled\n".getBytes());
    DataActivity launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    report(launcher, DialogInterface.BUTTON_NEUTRAL);
    String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    String report = application.getSystemService(ClipboardManager.class).getPrimaryClip()
        .getItemAt(0).getText().toString();
    assertEquals(launcher.getString(R.string.report_instruction) + "\n\n" + report, message);
    // The expected report has version 1.0, has no game data because no game folder is written, and
    // lists the recorded event and the engine line under their headings.
    assertTrue(report, report.contains("\nApp: 1.0\n") && report.contains("Game data present: false")
        && report.contains("Launcher:\nLaunch game") && report.contains("Engine:\nLow latency audio enabled"));
    assertEquals(launcher.getString(R.string.report_copied), ShadowToast.getTextOfLatestToast());

    report(launcher, DialogInterface.BUTTON_POSITIVE);
    Uri opened = shadowOf(launcher).getNextStartedActivity().getData();
    assertEquals(launcher.getString(R.string.report_issue_title), opened.getQueryParameter("title"));
    assertEquals(report, opened.getQueryParameter("body"));

    application.getSystemService(ClipboardManager.class).clearPrimaryClip();
    // With activity checking on, Robolectric throws when no activity handles the intent. This
    // press therefore takes the no-browser path, and the clipboard cleared just before must hold a
    // clip again.
    shadowOf(application).checkActivities(true);
    report(launcher, DialogInterface.BUTTON_POSITIVE);
    assertEquals(launcher.getString(R.string.report_no_browser), ShadowToast.getTextOfLatestToast());
    assertTrue(application.getSystemService(ClipboardManager.class).hasPrimaryClip());
  }

  @Test
  public void reportKeepsOnlyTheNewestKnownLines() throws Exception {
    StringBuilder engine = new StringBuilder(
        "secret: player name\nLow latency audio enabled!\nnetplay: peer said hi\n");
    StringBuilder kept = new StringBuilder("Engine:");
    // Of these seven events, only the newest five are expected: event 2 to event 6.
    for (int i = 0; i < 7; i++) GameDiagnostics.record(application, "event " + i);
    for (int i = 0; i < 11; i++) {
      engine.append("Native main returned ").append(i).append("\r\n");
      if (i > 0) kept.append("\nNative main returned ").append(i);
    }
    // These two lines are expected as the fixed phrases World initialization failed and Network
    // operation failed, not as written.
    engine.append("world: missing file x\nnetplay: connect failed to 10.0.0.2\n");
    Files.write(files.resolve("android-engine.log"), engine.toString().getBytes());
    String report = GameDiagnostics.report(application);
    assertTrue(report, report.endsWith("Launcher:\nevent 2\nevent 3\nevent 4\nevent 5\nevent 6\n\n"
        + kept + "\nWorld initialization failed\nNetwork operation failed\n```"));
    // The unknown lines must not leak into the report, including the audio line that differs from
    // the known one by its exclamation mark.
    assertFalse(report.contains("secret") || report.contains("!") || report.contains("hi"));

    // An engine log one byte over 25 KiB is expected to be left out entirely.
    Files.write(files.resolve("android-engine.log"), new byte[25 * 1024 + 1]);
    assertFalse(GameDiagnostics.report(application).contains("Engine:"));
    // A launcher log of exactly 24 KiB is expected to be started over, not appended to, by the
    // next record.
    Files.write(files.resolve("android-launcher.log"), new byte[24 * 1024]);
    GameDiagnostics.record(application, "fresh");
    assertEquals("fresh\n", new String(Files.readAllBytes(files.resolve("android-launcher.log"))));
  }

  @Test
  public void reportNamesTheVulkanVersionAndARecentAbnormalExit() {
    // Before any exit info exists, the report must have no abnormal-exit line.
    assertFalse(GameDiagnostics.report(application).contains("Recent abnormal exit"));
    FeatureInfo vulkan = new FeatureInfo();
    vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
    // Vulkan packs a version as major << 22 | minor << 12 | patch, so this value is 1.3.7.
    vulkan.version = (1 << 22) | (3 << 12) | 7;
    shadowOf(application.getPackageManager()).addSystemAvailableFeature(vulkan);
    ActivityManager manager = application.getSystemService(ActivityManager.class);
    // A self exit and a native crash are both recorded, and the report is expected to name the
    // native crash.
    shadowOf(manager).addApplicationExitInfo(application.getPackageName(), 1,
        ApplicationExitInfo.REASON_EXIT_SELF, 0);
    shadowOf(manager).addApplicationExitInfo(application.getPackageName(), 2,
        ApplicationExitInfo.REASON_CRASH_NATIVE, 0);
    String report = GameDiagnostics.report(application);
    assertTrue(report, report.contains("\nSystem Vulkan: 1.3.7\n")
        && report.contains("\nRecent abnormal exit: Native crash\n"));
  }
}
