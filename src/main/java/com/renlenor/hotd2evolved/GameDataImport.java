/*
 * Copies a game folder picked through the Storage Access Framework into app-private storage and
 * checks that it holds the expected executable and data folders. copy builds everything in a
 * temporary sibling directory, validates it, and only then moves it into place atomically, so the
 * destination either appears complete or not at all. The temporary directory is removed on
 * failure. Problems are raised as Failure, an IOException that carries a string resource id and
 * format arguments. available reuses the same validation to test an existing folder.
 */
package com.renlenor.hotd2evolved;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

final class GameDataImport {
  /**
   * Query projection; copyChildren reads these columns by index 0, 1 and 2, so their order
   * matters.
   */
  private static final String[] COLUMNS = {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE
  };

  static final class Failure extends IOException {
    /**
     * String resource id (one of R.string.import_*), with optional arguments such as a file or
     * folder name.
     */
    final int message;
    final Object[] arguments;

    Failure(int message, Object... arguments) {
      this.message = message;
      this.arguments = arguments;
    }
  }

  private GameDataImport() {}

  /**
   * Returns true only when validate passes; any IOException, including one for a missing folder,
   * gives false.
   */
  static boolean available(Path game) {
    try {
      validate(game);
      return true;
    } catch (IOException ignored) {
      return false;
    }
  }

  static int copy(ContentResolver resolver, Uri tree, Path destination, IntConsumer progress)
      throws IOException {
    // Refuses to overwrite an existing import.
    if (Files.exists(destination)) throw new Failure(R.string.import_exists);
    Path staging = null;
    try {
      // Staging in the destination's parent keeps it on the same file system, which ATOMIC_MOVE
      // needs.
      staging = Files.createTempDirectory(destination.getParent(), "game-import-");
      int imported = copyChildren(resolver, tree,
          DocumentsContract.getTreeDocumentId(tree), staging, 0, progress);
      // Validation runs on the staged copy, so an incomplete or wrong folder never reaches the
      // destination.
      validate(staging);
      Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
      return imported;
    } finally {
      // After a successful move the staging path no longer exists, so this deletes only what a
      // failed copy or failed validation left behind.
      if (staging != null && Files.exists(staging)) cleanup(staging);
    }
  }

  /**
   * Depth-first copy of one SAF directory into target. The running file count is passed in and
   * returned, so it spans the whole tree; directories are not counted.
   */
  private static int copyChildren(ContentResolver resolver, Uri tree, String document,
      Path target, int imported, IntConsumer progress) throws IOException {
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, document);
    try (Cursor cursor = resolver.query(children, COLUMNS, null, null, null)) {
      if (cursor == null) throw new Failure(R.string.import_unreadable_folder);
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        String name = cursor.getString(1);
        // Rejects empty names and names that could escape target; one bad name aborts the whole
        // import.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") ||
            name.contains("/") || name.contains("\\")) {
          throw new Failure(R.string.import_invalid_name);
        }
        Path entry = target.resolve(name);
        String type = cursor.getString(2);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
          // createDirectory and Files.copy without REPLACE_EXISTING throw when the entry already
          // exists, so duplicate names in one folder fail the import.
          Files.createDirectory(entry);
          imported = copyChildren(resolver, tree, id, entry, imported, progress);
        } else {
          try (InputStream input = resolver.openInputStream(
              DocumentsContract.buildDocumentUriUsingTree(tree, id))) {
            if (input == null) throw new Failure(R.string.import_unreadable_file, name);
            Files.copy(input, entry);
          }
          ++imported;
          // Progress fires every 32 files, at 32, 64 and so on; a final partial count is not
          // reported here, only returned.
          if (imported % 32 == 0) progress.accept(imported);
        }
      }
    }
    return imported;
  }

  private static void validate(Path game) throws IOException {
    Path executable = game.resolve("Hod2.exe");
    if (!Files.isRegularFile(executable)) throw new Failure(R.string.import_missing_exe);
    try (RandomAccessFile file = new RandomAccessFile(executable.toFile(), "r")) {
      if (file.length() < 512 || file.readUnsignedShort() != 0x4d5a) {
        throw new Failure(R.string.import_invalid_header);
      }
      file.seek(0x3c);
      // RandomAccessFile reads big-endian, so the 32-bit value at 0x3c is byte-reversed and masked
      // to unsigned. A value with the high bit set becomes a large positive number that fails the
      // bound below.
      long headerOffset = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
      // The two reads below end at headerOffset + 26, so for a 1024-byte file the offset may be at
      // most 998.
      if (headerOffset < 0x40 || headerOffset > file.length() - 26) {
        throw new Failure(R.string.import_invalid_offset);
      }
      file.seek(headerOffset);
      if (file.readInt() != 0x50450000) throw new Failure(R.string.import_invalid_signature);
      file.seek(headerOffset + 24);
      if (file.readUnsignedShort() != 0x0b01) throw new Failure(R.string.import_wrong_arch);
    }
    for (String folder : new String[] {"cam", "coli", "evt", "mot", "pol", "tex"}) {
      if (!Files.isDirectory(game.resolve(folder))) {
        throw new Failure(R.string.import_missing_folder, folder);
      }
    }
    // Either capitalization of the sound folder is accepted, since the file system may be
    // case-sensitive.
    if (!Files.isDirectory(game.resolve("sound")) && !Files.isDirectory(game.resolve("Sound"))) {
      throw new Failure(R.string.import_missing_sound);
    }
  }

  /**
   * Deletes a tree. Reverse path order puts children before their parents, e.g. staging/tex/a
   * before staging/tex. Errors are logged, not thrown, so they never replace an exception leaving
   * copy.
   */
  private static void cleanup(Path path) {
    try (Stream<Path> entries = Files.walk(path)) {
      for (Path entry : entries.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
        Files.deleteIfExists(entry);
      }
    } catch (IOException error) {
      Log.w("HOTD2RE", "Could not remove the unfinished private import", error);
    }
  }
}
