package com.renlenor.hotd2evolved;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: a game folder that validates, and views found by their text. */
final class TestFiles {
  private TestFiles() {}

  /** A 512-byte Hod2.exe: MZ, PE offset 0x80 at 0x3c, "PE\0\0" and the PE32 magic at +24. */
  static byte[] executable(int peOffset, int signature, int magic) {
    ByteBuffer exe = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    exe.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3c, peOffset);
    exe.order(ByteOrder.BIG_ENDIAN).putInt(0x80, signature).putShort(0x80 + 24, (short) magic);
    return exe.array();
  }

  /** Writes a folder that GameDataImport accepts, with count files in tex. */
  static Path game(Path folder, int count) throws IOException {
    Files.createDirectories(folder);
    Files.write(folder.resolve("Hod2.exe"), executable(0x80, 0x50450000, 0x0b01));
    for (String name : new String[] {"cam", "coli", "evt", "mot", "pol", "sound"}) {
      Files.createDirectories(folder.resolve(name));
      Files.write(folder.resolve(name).resolve(name + ".bin"), name.getBytes());
    }
    Files.createDirectories(folder.resolve("tex"));
    for (int i = 0; i < count; i++) Files.write(folder.resolve("tex/t" + i + ".pvr"), new byte[] {(byte) i});
    return folder;
  }

  /** Idles the main looper until the launcher's worker has posted what done waits for. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    if (!done.getAsBoolean()) throw new AssertionError("the worker did not finish");
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The shown view whose text is the given string of the activity's language. */
  static TextView view(Activity activity, int text) {
    TextView found = find(activity.getWindow().getDecorView(), activity.getString(text));
    if (found == null) throw new AssertionError("no view shows " + activity.getString(text));
    return found;
  }

  private static TextView find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }
}
