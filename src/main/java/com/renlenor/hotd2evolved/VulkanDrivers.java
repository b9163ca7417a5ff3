/*
 * Imports Vulkan driver libraries chosen through a content URI into app-private storage, and lists
 * the ones already installed. An import either copies a lone .so file or unpacks a zip's .so
 * entries and optional meta.json into a hidden temporary directory under the driver root. It then
 * checks the library name and that the library is a 64-bit ARM ELF, writes meta.json, and
 * atomically moves the directory to a unique id. Listing reads each child directory's meta.json
 * back through the same parser, so a directory counts as a driver only while its metadata and its
 * named library are both present.
 */
package com.renlenor.hotd2evolved;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Validated, app-private Vulkan driver package storage. */
final class VulkanDrivers {
    static final String SYSTEM = "";
    private static final String DIRECTORY = "vulkan_drivers";
    private static final String META = "meta.json";
    /**
     * Per-library size cap of 256 MiB, enforced while bytes are copied rather than from any
     * declared size.
     */
    private static final long MAX_LIBRARY_BYTES = 256L * 1024L * 1024L;

    private VulkanDrivers() {}

    static Path root(Path filesDir) {
        return filesDir.resolve(DIRECTORY);
    }

    /**
     * Directories that fail to parse are skipped; if listing itself throws, whatever was collected
     * so far is still sorted and returned.
     */
    static List<Driver> installed(Path filesDir) {
        List<Driver> out = new ArrayList<>();
        Path base = root(filesDir);
        if (!Files.isDirectory(base)) return out;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(base)) {
            for (Path child : children) {
                Driver driver = read(child);
                if (driver != null) out.add(driver);
            }
        } catch (IOException ignored) {
        }
        // Sorting is case-insensitive on the display name, so "alpha" sorts before "Beta".
        out.sort(Comparator.comparing(driver -> driver.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Rescans and re-parses every installed directory on each call; a null or empty id returns
     * null without touching the disk.
     */
    static Driver find(Path filesDir, String id) {
        if (id == null || id.isEmpty()) return null;
        for (Driver driver : installed(filesDir)) {
            if (driver.id.equals(id)) return driver;
        }
        return null;
    }

    /**
     * The driver id is the directory name. Missing or malformed meta.json, an invalid libraryName,
     * or a library file that is absent all yield null.
     */
    private static Driver read(Path dir) {
        try {
            JSONObject meta = new JSONObject(new String(Files.readAllBytes(dir.resolve(META)),
                    StandardCharsets.UTF_8));
            String library = meta.optString("libraryName", "");
            if (!validLibraryName(library) || !Files.isRegularFile(dir.resolve(library))) return null;
            String name = meta.optString("name", library);
            String vendor = meta.optString("vendor", "");
            // driverVersion wins over packageVersion; with vendor "V" and version "1.0" the
            // description becomes "V 1.0", and with neither it trims to empty.
            String version = meta.optString("driverVersion", meta.optString("packageVersion", ""));
            String description = (vendor + " " + version).trim();
            return new Driver(dir.getFileName().toString(), name.isEmpty() ? library : name,
                    description, library, dir);
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    static void delete(Driver driver) throws IOException {
        deleteTree(driver.directory);
    }

    /**
     * Any exception after the temp directory exists leaves it to the finally block, so a failed
     * import never leaves a partial driver under its final id.
     */
    static Driver install(ContentResolver resolver, Uri uri, Path filesDir) throws IOException {
        String selected = displayName(resolver, uri);
        Path base = root(filesDir);
        Files.createDirectories(base);
        Path temp = Files.createTempDirectory(base, ".import-");
        try {
            JSONObject meta = null;
            String libraryName;
            String name;
            // Only a case-insensitive ".so" suffix on the display name selects the raw-library
            // path; every other name, including the "driver.zip" fallback, is treated as a zip.
            if (selected.toLowerCase(Locale.ROOT).endsWith(".so")) {
                libraryName = selected;
                name = selected;
                if (!validLibraryName(libraryName)) {
                    throw new Failure(R.string.driver_invalid_package);
                }
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) throw new Failure(R.string.driver_unreadable);
                    copyLimited(in, temp.resolve(libraryName));
                }
            } else {
                meta = extractZip(resolver, uri, temp);
                // Without meta.json, exactly one .so must have been extracted; findSingleLibrary
                // returns null otherwise, and validLibraryName rejects null.
                libraryName = meta != null ? meta.optString("libraryName", "") : findSingleLibrary(temp);
                if (!validLibraryName(libraryName) || !Files.isRegularFile(temp.resolve(libraryName))) {
                    throw new Failure(R.string.driver_invalid_package);
                }
                name = meta != null ? meta.optString("name", libraryName) : libraryName;
            }
            // The architecture check runs on the extracted file, so it applies equally to raw and
            // zipped imports.
            if (!isArm64Elf(temp.resolve(libraryName))) {
                throw new Failure(R.string.driver_wrong_arch);
            }
            // Raw libraries and zips without metadata get a minimal meta.json, so read() can parse
            // every installed directory the same way.
            if (meta == null) {
                meta = new JSONObject();
                try {
                    meta.put("schemaVersion", 1);
                    meta.put("name", name);
                    meta.put("libraryName", libraryName);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            Files.write(temp.resolve(META), meta.toString().getBytes(StandardCharsets.UTF_8));
            Path finalDir = base.resolve(uniqueId(base, name));
            // The move stays inside the driver root. If it throws, temp still exists and is
            // removed below.
            Files.move(temp, finalDir, StandardCopyOption.ATOMIC_MOVE);
            // Re-reading through read() guarantees the returned Driver matches what installed()
            // will later report.
            Driver installed = read(finalDir);
            if (installed == null) {
                deleteTree(finalDir);
                throw new Failure(R.string.driver_invalid_package);
            }
            return installed;
        } finally {
            // After a successful move temp no longer exists, so only abandoned imports are deleted
            // here.
            if (Files.exists(temp)) deleteTree(temp);
        }
    }

    /**
     * Entry paths are flattened to their basename, so "lib/arm64/libx.so" lands as "libx.so", and
     * a later entry with the same basename overwrites an earlier one. Returns null when the
     * archive holds no meta.json.
     */
    private static JSONObject extractZip(ContentResolver resolver, Uri uri, Path temp) throws IOException {
        JSONObject meta = null;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new Failure(R.string.driver_unreadable);
            try (ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    String entryName = entry.getName();
                    String basename = entryName.substring(entryName.lastIndexOf('/') + 1);
                    if (basename.equals(META)) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] bytes = new byte[8192];
                        int read;
                        while ((read = zip.read(bytes)) > 0) {
                            // Caps meta.json at 64 KiB before parsing, checked before each chunk
                            // is appended.
                            if (buffer.size() + read > 64 * 1024) {
                                throw new Failure(R.string.driver_invalid_package);
                            }
                            buffer.write(bytes, 0, read);
                        }
                        try {
                            meta = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
                        } catch (JSONException e) {
                            throw new Failure(R.string.driver_invalid_package);
                        }
                    } else if (basename.endsWith(".so") && validLibraryName(basename)) {
                        copyLimited(zip, temp.resolve(basename));
                    }
                }
            }
        }
        return meta;
    }

    /**
     * Returns null when the directory holds zero or more than one .so file.
     */
    private static String findSingleLibrary(Path temp) throws IOException {
        String found = null;
        try (DirectoryStream<Path> libraries = Files.newDirectoryStream(temp, "*.so")) {
            for (Path entry : libraries) {
                if (found != null) return null;
                found = entry.getFileName().toString();
            }
        }
        return found;
    }

    /**
     * The running total is checked after each read, so a file of 256 MiB plus one byte fails. The
     * partial output is left in temp and removed with it.
     */
    private static void copyLimited(InputStream input, Path output) throws IOException {
        byte[] bytes = new byte[64 * 1024];
        long total = 0;
        try (OutputStream out = Files.newOutputStream(output)) {
            int read;
            while ((read = input.read(bytes)) > 0) {
                total += read;
                if (total > MAX_LIBRARY_BYTES) {
                    throw new Failure(R.string.driver_invalid_package);
                }
                out.write(bytes, 0, read);
            }
        }
    }

    /**
     * The character set excludes '/', so a valid name always resolves to a file directly inside
     * the driver directory. A leading dot is also rejected, which keeps names clear of the hidden
     * ".import-" prefix.
     */
    static boolean validLibraryName(String name) {
        return name != null
                && name.endsWith(".so")
                && name.length() <= 128
                && !name.startsWith(".")
                && name.matches("[A-Za-z0-9._+-]+");
    }

    /**
     * Reads the first 20 ELF header bytes: the magic, class byte 2 for 64-bit, and the
     * little-endian machine field at offsets 18–19, which must be 183, the ELF machine number for
     * AArch64. Short or unreadable files return false.
     */
    private static boolean isArm64Elf(Path path) {
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            byte[] id = new byte[20];
            file.readFully(id);
            return id[0] == 0x7f && id[1] == 'E' && id[2] == 'L' && id[3] == 'F'
                    && id[4] == 2
                    && ((id[18] & 0xff) | ((id[19] & 0xff) << 8)) == 183;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: "My Driver v2" becomes "my-driver-v2"; if that directory exists, "my-driver-v2-2",
     * then "-3" and so on. Names with no letters or digits fall back to "driver".
     */
    private static String uniqueId(Path base, String name) {
        String stem = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        if (stem.isEmpty()) stem = "driver";
        if (stem.length() > 48) stem = stem.substring(0, 48);
        String candidate = stem;
        int number = 2;
        while (Files.exists(base.resolve(candidate))) {
            candidate = stem + "-" + number++;
        }
        return candidate;
    }

    /**
     * Prefers the provider's display name; provider errors and missing rows fall back to the last
     * URI segment, trimmed after any remaining '/'.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) return name;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the URI tail.
        }
        String tail = uri.getLastPathSegment();
        return tail != null ? tail.substring(tail.lastIndexOf('/') + 1) : "driver.zip";
    }

    /**
     * Depth-first deletion, because a directory must be empty before Files.deleteIfExists can
     * remove it.
     */
    private static void deleteTree(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                for (Path child : children) deleteTree(child);
            }
        }
        Files.deleteIfExists(path);
    }

    static final class Driver {
        final String id;
        final String name;
        final String description;
        final String library;
        final Path directory;

        Driver(String id, String name, String description, String library, Path directory) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.library = library;
            this.directory = directory;
        }

        /**
         * With name "X" and description "V 1.0", the label is "X — V 1.0"; an empty description
         * shows just the name.
         */
        String label() {
            return description.isEmpty() ? name : name + " — " + description;
        }
    }

    /**
     * Carries a string resource id in message, so callers can show a specific reason while still
     * handling it as an IOException.
     */
    static final class Failure extends IOException {
        final int message;

        Failure(int message) {
            super("Vulkan driver import failed");
            this.message = message;
        }
    }
}
