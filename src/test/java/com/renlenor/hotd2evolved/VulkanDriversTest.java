package com.renlenor.hotd2evolved;

import static com.renlenor.hotd2evolved.TestFiles.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VulkanDriversTest {
  private Path files;
  private Path shared;
  private Path nativeDir;

  @Before
  public void setUp() throws IOException {
    ImportTest.registerDocuments();
    files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
    shared = RuntimeEnvironment.getApplication().getCacheDir().toPath();
    nativeDir = Files.createDirectories(shared.resolve("lib"));
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeDir.toString();
    Files.write(nativeDir.resolve("libmain_hook.so"), new byte[1]);
  }

  /** The first bytes of a 64-bit little-endian ELF library for the given machine. */
  private static byte[] elf(int machine) {
    byte[] header = new byte[64];
    header[0] = 0x7f;
    header[1] = 'E';
    header[2] = 'L';
    header[3] = 'F';
    header[4] = 2;
    header[5] = 1;
    header[18] = (byte) machine;
    return header;
  }

  /** Writes a zip with the given entries (name, content) where the provider serves it. */
  private String zip(String name, String... entries) throws IOException {
    try (OutputStream file = Files.newOutputStream(shared.resolve(name));
        ZipOutputStream zip = new ZipOutputStream(file)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1] == null ? elf(183) : entries[i + 1].getBytes());
      }
    }
    return name;
  }

  private VulkanDrivers.Driver install(String document) throws IOException {
    return VulkanDrivers.install(RuntimeEnvironment.getApplication().getContentResolver(),
        DocumentsContract.buildDocumentUri(ImportTest.AUTHORITY, document), files);
  }

  private void pick(DataActivity launcher, String document) {
    ImportTest.pick(launcher, R.string.driver_install, Intent.ACTION_OPEN_DOCUMENT,
        DocumentsContract.buildDocumentUri(ImportTest.AUTHORITY, document));
  }

  @Test
  public void installedDriverIsChosenPassedToTheGameAndRemoved() throws Exception {
    TestFiles.game(files.resolve("game"), 1);
    Files.write(shared.resolve("libvulkan_x86.so"), elf(62));
    Files.write(shared.resolve("libvulkan_test.so"), elf(183));
    DataActivity launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    Spinner driver = ReflectionHelpers.getField(launcher, "driver");
    assertEquals(View.VISIBLE, ((View) driver.getParent()).getVisibility());

    pick(launcher, "libvulkan_x86.so");
    TestFiles.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals(launcher.getString(R.string.driver_wrong_arch),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    pick(launcher, "libvulkan_test.so");
    TestFiles.await(() -> driver.getCount() == 2);
    assertEquals("libvulkan_test.so", driver.getSelectedItem());
    assertEquals("libvulkan-test-so", launcher.getPreferences(Context.MODE_PRIVATE)
        .getString("vulkan_driver", ""));
    assertEquals("Controlador instalado: libvulkan_test.so", ShadowToast.getTextOfLatestToast());

    view(launcher, R.string.launcher_play).performClick();
    Path directory = files.resolve("vulkan_drivers/libvulkan-test-so");
    assertTrue(LaunchTest.engineLine(shadowOf(launcher).getNextStartedActivity()).endsWith(
        "--audio --vulkan-driver-dir " + directory + " --vulkan-driver-lib libvulkan_test.so"
            + " --native-lib-dir " + nativeDir));

    view(launcher, R.string.driver_remove).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestFiles.idle();
    assertFalse(Files.exists(directory));
    assertEquals(1, driver.getCount());
    assertEquals("", launcher.getPreferences(Context.MODE_PRIVATE).getString("vulkan_driver", "x"));
  }

  @Test
  public void withoutTheHookThePanelIsHiddenAndTheSavedDriverCleared() {
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = shared.toString();
    RuntimeEnvironment.getApplication().getSharedPreferences("DataActivity", Context.MODE_PRIVATE)
        .edit().putString("vulkan_driver", "turnip").commit();
    DataActivity launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    Spinner driver = ReflectionHelpers.getField(launcher, "driver");
    assertEquals(View.GONE, ((View) driver.getParent()).getVisibility());
    assertEquals("", launcher.getPreferences(Context.MODE_PRIVATE).getString("vulkan_driver", "x"));
  }

  @Test
  public void zipsInstallUnderUniqueIdsWithTheirMetadata() throws IOException {
    String meta = "{\"name\":\"Turnip\",\"vendor\":\"Mesa\",\"driverVersion\":\"24.1\","
        + "\"libraryName\":\"libvulkan_freedreno.so\"}";
    zip("turnip.zip", "lib/arm64/libvulkan_freedreno.so", null, "meta.json", meta);
    VulkanDrivers.Driver first = install("turnip.zip");
    assertEquals("turnip", first.id);
    assertEquals("Turnip — Mesa 24.1", first.label());
    assertEquals("turnip-2", install("turnip.zip").id);
    zip("plain.zip", "libvulkan_plain.so", null);
    assertEquals("libvulkan_plain.so", install("plain.zip").label());
    assertEquals(3, VulkanDrivers.installed(files).size());
    assertEquals(first.directory, VulkanDrivers.find(files, "turnip").directory);
  }

  @Test
  public void refusedPackagesLeaveNoDirectory() throws IOException {
    Files.write(shared.resolve("libvulkan x.so"), elf(183));
    Files.write(shared.resolve("libvulkan_x86.so"), elf(62));
    zip("empty.zip", "readme.txt", "none");
    zip("two.zip", "liba.so", null, "libb.so", null);
    zip("missing.zip", "liba.so", null, "meta.json", "{\"libraryName\":\"libb.so\"}");
    String[] refused = {"libvulkan x.so", "libvulkan_x86.so", "empty.zip", "two.zip", "missing.zip"};
    int[] reasons = {R.string.driver_invalid_package, R.string.driver_wrong_arch,
        R.string.driver_invalid_package, R.string.driver_invalid_package,
        R.string.driver_invalid_package};
    for (int i = 0; i < refused.length; i++) {
      try {
        install(refused[i]);
        fail(refused[i] + " was installed");
      } catch (VulkanDrivers.Failure failure) {
        assertEquals(refused[i], reasons[i], failure.message);
      }
      try (Stream<Path> left = Files.list(VulkanDrivers.root(files))) {
        assertEquals(refused[i], 0, left.count());
      }
    }
  }

  @Test
  public void engineFailureIsShownOnceAndFallsBackToTheSystemDriver() throws Exception {
    Files.write(files.resolve("vulkan-driver.state"), "failed\nno library".getBytes());
    Files.write(files.resolve("gpu-info.txt"), "Adreno 740\n".getBytes());
    RuntimeEnvironment.getApplication().getSharedPreferences("DataActivity", Context.MODE_PRIVATE)
        .edit().putString("vulkan_driver", "turnip").commit();
    ActivityController<DataActivity> controller =
        Robolectric.buildActivity(DataActivity.class).setup();
    DataActivity launcher = controller.get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(launcher.getString(R.string.driver_failed) + "\n\nno library",
        shadowOf(dialog).getMessage().toString());
    assertFalse(Files.exists(files.resolve("vulkan-driver.state")));
    assertEquals("", launcher.getPreferences(Context.MODE_PRIVATE).getString("vulkan_driver", "x"));
    assertTrue(new String(Files.readAllBytes(files.resolve("android-launcher.log")))
        .contains("Custom Vulkan driver failed: no library"));
    assertEquals("GPU: Adreno 740",
        ((TextView) ReflectionHelpers.getField(launcher, "gpuInfo")).getText().toString());

    Files.write(files.resolve("vulkan-driver.state"), "crashed".getBytes());
    Files.delete(files.resolve("gpu-info.txt"));
    controller.pause().resume();
    assertEquals(launcher.getString(R.string.driver_crashed),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    int shown = ShadowDialog.getShownDialogs().size();
    controller.pause().resume();
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
    assertTrue(view(launcher, R.string.driver_gpu_unknown).isShown());
  }
}
