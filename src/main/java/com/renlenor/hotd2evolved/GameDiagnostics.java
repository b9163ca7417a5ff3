/*
 * Keeps a small launcher event log and builds a diagnostics report as text. record appends lines
 * to the launcher log in app files. report combines app and device facts, the GameDataImport data
 * check, a recent abnormal exit if any, and the newest lines of the launcher and engine logs, all
 * inside a fenced block. Engine lines pass through a whitelist: known exact formats are kept, a
 * few failure prefixes become generic text, and everything else is dropped, so free-form engine
 * output never reaches the report.
 */
package com.renlenor.hotd2evolved;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class GameDiagnostics {
  private static final String LAUNCHER_LOG = "android-launcher.log";
  private static final String ENGINE_LOG = "android-engine.log";
  /**
   * 24 KiB limit: record starts a fresh launcher log at this size, and readLines ignores any log
   * larger than this plus 1 KiB.
   */
  private static final int LOG_LIMIT = 24 * 1024;
  /**
   * Whole-line alternatives built from bounded character classes and lengths; a line is kept
   * verbatim only if it matches one alternative entirely.
   */
  private static final Pattern SAFE_ENGINE_LINE = Pattern.compile(
      "HOTD2RE [0-9.]{1,12} \\(build [0-9 A-Z]{1,24}\\)|" +
      "play: renderer [A-Za-z0-9_-]{1,24}(?:, input [A-Za-z0-9_ /-]{1,60})?|" +
      "Low latency audio enabled|" +
      "Android render target: [0-9]{1,5}x[0-9]{1,5}, graphics: (?:PC|NAOMI)|" +
      "Vulkan device: (?:custom|system) driver, D(?:16|24|32) depth, anisotropy (?:on|off)|" +
      "Vulkan retry: (?:anisotropic filtering disabled|FIFO presentation|system driver)|" +
      "Vulkan startup failed: (?:device creation|depth format|window surface|swapchain|shaders|present pipeline|render targets|default texture|post-processing resources)|" +
      "Renderer startup failed: model resources|" +
      "Native main returned -?[0-9]{1,10}|" +
      "netplay: cannot create a UDP socket|" +
      "netplay: DESYNC at frame [0-9]{1,10} \\(ours [A-F0-9]{8}, theirs [A-F0-9]{8}\\); gameplay halted|" +
      "netplay: connected as P[12] \\(lobby\\), input delay [0-9]{1,10} frames, game from frame [0-9]{1,10}, via (?:direct connection|server relay), round trip [0-9]{1,10} ms");

  private GameDiagnostics() {}

  /**
   * Synchronized on the class, so the size check, delete and append of concurrent callers don't
   * interleave. Once the log reaches 24576 bytes it is deleted and the new line starts an empty
   * file, losing older events all at once. Write failures are only logged.
   */
  static synchronized void record(Context context, String event) {
    Path log = context.getFilesDir().toPath().resolve(LAUNCHER_LOG);
    try {
      if (Files.exists(log) && Files.size(log) >= LOG_LIMIT) Files.delete(log);
      Files.write(log, (event + '\n').getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException error) {
      Log.w("HOTD2RE", "Could not store launcher diagnostics", error);
    }
  }

  static String report(Context context) {
    String version = "unknown";
    try {
      // Stays unknown if the package lookup fails.
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {}

    Path files = context.getFilesDir().toPath();
    StringBuilder report = new StringBuilder("### Android diagnostics\n\n```");
    report.append("\nApp: ").append(version)
        .append("\nDevice model: ").append(Build.MODEL)
        .append("\nAndroid API: ").append(Build.VERSION.SDK_INT)
        .append("\nApp ABI: ").append(android.os.Process.is64Bit() ? "64-bit" : "32-bit")
        .append("\nSystem Vulkan: ")
        .append(declaredVulkanVersion(context.getPackageManager()))
        .append("\nGame data present: ")
        .append(GameDataImport.available(files.resolve("game")));

    String lastExit = recentAbnormalExit(context);
    if (lastExit != null) report.append("\nRecent abnormal exit: ").append(lastExit);

    List<String> launcherEvents = readLines(files.resolve(LAUNCHER_LOG));
    List<String> engineEvents = new ArrayList<>();
    // Engine lines are trimmed first, which also strips a trailing carriage return, and then
    // normalized; a null result leaves the line out.
    for (String rawEvent : readLines(files.resolve(ENGINE_LOG))) {
      String event = normalizeEngineLine(rawEvent.trim());
      if (event != null) engineEvents.add(event);
    }
    // Only the newest 5 launcher lines and 12 engine lines are shown.
    appendRecent(report, "Launcher", launcherEvents, 5);
    appendRecent(report, "Engine", engineEvents, 12);
    return report.append("\n```").toString();
  }

  private static String declaredVulkanVersion(PackageManager packageManager) {
    FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
    // The platform returns null rather than an empty array when no feature is declared.
    for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features) {
      if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
        int version = feature.version;
        // Unpacks the packed version: major from bits 22-28, minor from bits 12-21, patch from
        // bits 0-11. Example: 4206592, which is (1 << 22) | (3 << 12), becomes 1.3.0.
        return ((version >>> 22) & 0x7f) + "." + ((version >>> 12) & 0x3ff) +
            "." + (version & 0xfff);
      }
    }
    return "not declared";
  }

  private static String normalizeEngineLine(String line) {
    if (SAFE_ENGINE_LINE.matcher(line).matches()) return line;
    if (line.startsWith("world: ")) return "World initialization failed";
    if (line.startsWith("platform: ")) return "Platform initialization failed";
    if (line.startsWith("renderer: ")) return "Renderer initialization failed";
    if (line.startsWith("audio: ")) return "Game audio initialization failed";
    if (line.startsWith("rankings: ")) return "Rankings connection initialization failed";
    // Unmatched netplay lines become a generic message only when they contain failed or cannot;
    // all other netplay lines are dropped.
    if (line.startsWith("netplay: ") && (line.contains("failed") || line.contains("cannot"))) {
      return "Network operation failed";
    }
    return null;
  }

  private static List<String> readLines(Path log) {
    try {
      // Missing, unreadable or oversized files (over 25600 bytes) give an empty list. String.split
      // drops trailing empty strings, so a final newline adds no blank line.
      if (Files.exists(log) && Files.size(log) <= LOG_LIMIT + 1024) {
        return Arrays.asList(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).split("\n"));
      }
    } catch (IOException ignored) {}
    return Collections.emptyList();
  }

  private static void appendRecent(StringBuilder report, String title, List<String> lines,
      int limit) {
    // The section heading is skipped entirely when there is nothing to show.
    if (lines.isEmpty()) return;
    report.append("\n\n").append(title).append(':');
    // Prints only the last limit entries: 20 lines with limit 12 print indices 8 to 19.
    for (int i = Math.max(0, lines.size() - limit); i < lines.size(); ++i) {
      report.append('\n').append(lines.get(i));
    }
  }

  private static String recentAbnormalExit(Context context) {
    // Exit reasons need API 30; a missing manager or a SecurityException also gives null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
    ActivityManager manager = context.getSystemService(ActivityManager.class);
    if (manager == null) return null;
    List<ApplicationExitInfo> exits;
    try {
      // At most 4 records are checked; the first one, in returned order, whose reason is one of
      // the five below is reported, and records with any other reason are skipped.
      exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 4);
    } catch (SecurityException ignored) {
      return null;
    }
    for (ApplicationExitInfo exit : exits) {
      switch (exit.getReason()) {
        case ApplicationExitInfo.REASON_CRASH_NATIVE:
          return "Native crash";
        case ApplicationExitInfo.REASON_CRASH:
          return "Java crash";
        case ApplicationExitInfo.REASON_ANR:
          return "Application not responding";
        case ApplicationExitInfo.REASON_LOW_MEMORY:
          return "Low memory";
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
          return "Initialization failure";
        default:
          break;
      }
    }
    return null;
  }
}
