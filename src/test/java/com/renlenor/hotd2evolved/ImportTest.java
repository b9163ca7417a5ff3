/*
 * Tests importing the game folder through the documents framework. A provider registered under
 * AUTHORITY serves folders that the tests write into the cache directory, and GameDataImport
 * copies them into files/game. The copy is started either from the launcher's import button
 * through pick or directly through GameDataImport.copy. The copy tests check each refusal reason
 * and check that a refused copy leaves no game- staging folder. They also check that only an
 * import_exists refusal keeps an earlier import.
 */
package com.renlenor.hotd2evolved;

import static com.renlenor.hotd2evolved.TestFiles.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Spinner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  /**
   * A tree URI built from this authority and a folder name reaches that folder under the cache
   * directory.
   */
  static final String AUTHORITY = "com.renlenor.hotd2evolved.test.documents";
  private Path files;
  private Path shared;

  /** Registers the documents provider stand-in, as the system's storage provider would be. */
  static void registerDocuments() {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
  }

  @Before
  public void setUp() {
    registerDocuments();
    // Imports land in files, and source folders are written into shared.
    files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
    shared = RuntimeEnvironment.getApplication().getCacheDir().toPath();
  }

  /** Taps the button, checks the picker it starts, and answers it with the given document. */
  static void pick(DataActivity launcher, int button, String action, Uri answer) {
    view(launcher, button).performClick();
    // The picker must have been started for a result, so that its answer can be fed back below.
    Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
    assertEquals(action, picker.getAction());
    shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(answer));
  }

  private DataActivity importFolder(String folder) throws InterruptedException {
    DataActivity launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    pick(launcher, R.string.launcher_import, Intent.ACTION_OPEN_DOCUMENT_TREE,
        DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder));
    // The language spinner is locked exactly while an import runs.
    Spinner language = ReflectionHelpers.getField(launcher, "language");
    assertFalse(language.isEnabled());
    // Then waits, idling the main looper, until the finished import unlocks the spinner again.
    TestFiles.await(language::isEnabled);
    return launcher;
  }

  private static List<String> tree(Path folder) throws IOException {
    List<String> entries = new ArrayList<>();
    try (Stream<Path> walk = Files.walk(folder)) {
      // Sorting lets two walks of equal trees compare equal.
      walk.sorted().forEach(path -> entries.add(folder.relativize(path).toString()));
    }
    return entries;
  }

  @Test
  public void importedFolderMakesTheLauncherReady() throws Exception {
    TestFiles.game(shared.resolve("hod2"), 40);
    DataActivity launcher = importFolder("hod2");
    // The copy must keep every name and folder of the tree, and the executable byte for byte.
    assertEquals(tree(shared.resolve("hod2")), tree(files.resolve("game")));
    assertArrayEquals(Files.readAllBytes(shared.resolve("hod2/Hod2.exe")),
        Files.readAllBytes(files.resolve("game/Hod2.exe")));
    assertTrue(view(launcher, R.string.launcher_ready).isShown());
    assertTrue(view(launcher, R.string.launcher_play).isEnabled());
    assertTrue(view(launcher, R.string.launcher_online).isEnabled());
    assertEquals(View.GONE, view(launcher, R.string.launcher_import).getVisibility());
  }

  /** The device speaks the launcher's language, so turning it changes only the orientation. */
  @Test
  @Config(qualifiers = "es-port")
  public void turningTheScreenDuringAnImportKeepsTheLauncherThatFinishesIt() throws Exception {
    TestFiles.game(shared.resolve("hod2"), 40);
    ActivityController<DataActivity> controller = Robolectric.buildActivity(DataActivity.class).setup();
    // Holds the worker, so the screen turns while the import still waits to run.
    CountDownLatch turned = new CountDownLatch(1);
    ReflectionHelpers.<ExecutorService>getField(controller.get(), "worker").execute(() -> {
      try { turned.await(); } catch (InterruptedException ignored) { }
    });
    pick(controller.get(), R.string.launcher_import, Intent.ACTION_OPEN_DOCUMENT_TREE,
        DocumentsContract.buildTreeDocumentUri(AUTHORITY, "hod2"));
    Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // From here on, controller.get() returns whatever launcher the controller holds after the
    // change, and the final wait checks that launcher.
    controller.configurationChange(landscape);
    // Only now is the worker released, so the import runs after the screen has turned.
    turned.countDown();
    TestFiles.await(() -> view(controller.get(), R.string.launcher_play).isEnabled());
  }

  @Test
  public void badFolderShowsItsReasonAndLetsThePlayerPickAgain() throws Exception {
    TestFiles.game(shared.resolve("hod2"), 1);
    // Removes pol entirely, its file first and then the empty directory.
    Files.delete(shared.resolve("hod2/pol/pol.bin"));
    Files.delete(shared.resolve("hod2/pol"));
    DataActivity launcher = importFolder("hod2");
    // The status names the missing folder, in the launcher's Spanish.
    assertEquals("Falta la carpeta pol.", ((android.widget.TextView)
        ReflectionHelpers.getField(launcher, "status")).getText().toString());
    assertTrue(view(launcher, R.string.launcher_import).isEnabled());
    assertFalse(Files.exists(files.resolve("game")));
  }

  private interface Change {
    void apply(Path folder) throws IOException;
  }

  /**
   * Builds a 40-texture game, breaks it with change, and expects copy to throw a Failure with the
   * given message id and format arguments. Progress is ignored.
   */
  private void assertRefused(String name, Change change, int message, Object... arguments)
      throws IOException {
    Path source = TestFiles.game(shared.resolve(name), 40);
    change.apply(source);
    try {
      GameDataImport.copy(RuntimeEnvironment.getApplication().getContentResolver(),
          DocumentsContract.buildTreeDocumentUri(AUTHORITY, name), files.resolve("game"),
          count -> {});
      fail(name + " was imported");
    } catch (GameDataImport.Failure failure) {
      assertEquals(name, message, failure.message);
      assertArrayEquals(name, arguments, failure.arguments);
    }
    // Only an earlier import stays; no staging folder is left behind.
    assertEquals(name, message == R.string.import_exists, Files.exists(files.resolve("game")));
    try (Stream<Path> left = Files.list(files)) {
      // An entry starting with game- would be a staging folder left by the refused copy.
      assertFalse(name, left.anyMatch(path -> path.getFileName().toString().startsWith("game-")));
    }
  }

  /**
   * Writes a 512-byte Hod2.exe with the given PE offset, signature and magic, so one field can be
   * broken at a time.
   */
  private static Change executable(int peOffset, int signature, int magic) {
    return folder -> Files.write(folder.resolve("Hod2.exe"),
        TestFiles.executable(peOffset, signature, magic));
  }

  @Test
  public void copyRefusesWhatIsNotTheGameAndLeavesNothing() throws IOException {
    assertRefused("no-exe", folder -> Files.delete(folder.resolve("Hod2.exe")),
        R.string.import_missing_exe);
    // Both cases here are refused as an invalid header: 600 zero bytes have no MZ, and two bytes
    // of MZ alone are too short.
    assertRefused("no-mz", folder -> Files.write(folder.resolve("Hod2.exe"), new byte[600]),
        R.string.import_invalid_header);
    assertRefused("short", folder -> Files.write(folder.resolve("Hod2.exe"), new byte[] {'M', 'Z'}),
        R.string.import_invalid_header);
    // An offset of 500 in a 512-byte file leaves no room for the signature and the magic 24 bytes
    // after it.
    assertRefused("offset", executable(500, 0x50450000, 0x0b01), R.string.import_invalid_offset);
    // This uses the usual offset with a different signature. The next case keeps the right
    // signature but uses a magic other than the PE32 one that game() writes.
    assertRefused("signature", executable(0x80, 0x4e450000, 0x0b01),
        R.string.import_invalid_signature);
    assertRefused("pe32plus", executable(0x80, 0x50450000, 0x0b02), R.string.import_wrong_arch);
    // The folder is renamed rather than deleted, and its name is expected as the message argument.
    assertRefused("no-mot", folder -> Files.move(folder.resolve("mot"), folder.resolve("motion")),
        R.string.import_missing_folder, "mot");
    assertRefused("no-sound", folder -> Files.move(folder.resolve("sound"), folder.resolve("se")),
        R.string.import_missing_sound);
    // A backslash inside a file name is refused as an invalid name.
    assertRefused("bad-name", folder -> Files.write(folder.resolve("cam/a\\b"), new byte[1]),
        R.string.import_invalid_name);
  }

  @Test
  public void copyAcceptsSoundCapitalizedAndReportsProgressButNotOverAnImport() throws IOException {
    Path source = TestFiles.game(shared.resolve("capital"), 40);
    Files.move(source.resolve("sound"), source.resolve("Sound"));
    List<Integer> progress = new ArrayList<>();
    Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "capital");
    // There are 47 files in all: Hod2.exe, one .bin in each of the six folders and 40 textures.
    assertEquals(47, GameDataImport.copy(RuntimeEnvironment.getApplication().getContentResolver(),
        tree, files.resolve("game"), progress::add));
    // For those 47 files, the progress callback is expected to be called once, with 32.
    assertEquals(List.of(32), progress);
    assertTrue(GameDataImport.available(files.resolve("game")));
    // A second copy onto an existing import is refused with import_exists and leaves that import
    // in place.
    assertRefused("again", folder -> {}, R.string.import_exists);
  }
}
