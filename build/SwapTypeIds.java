/*
 * Build step: aapt1 always numbers the attr type 0x01, while R.java gives the arrays 0x7f01xxxx.
 * res/values/public.xml pins the arrays at type 0x07; this swaps type ids 0x01 and 0x07 in the
 * package's resources.arsc (the type and type-spec chunks, and the two type names) so that every
 * id in R.java resolves to the resource of its name. Usage: java build/SwapTypeIds.java <apk>
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class SwapTypeIds {
  private static final int FIRST = 1;
  private static final int SECOND = 7;

  public static void main(String[] args) throws Exception {
    Path apk = Path.of(args[0]);
    ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
    try (ZipFile input = new ZipFile(apk.toFile());
        ZipOutputStream output = new ZipOutputStream(rewritten)) {
      for (Enumeration<? extends ZipEntry> entries = input.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        byte[] bytes = input.getInputStream(entry).readAllBytes();
        if (entry.getName().equals("resources.arsc")) swap(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
        ZipEntry copy = new ZipEntry(entry.getName());
        if (entry.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(bytes);
          copy.setMethod(ZipEntry.STORED);
          copy.setSize(bytes.length);
          copy.setCompressedSize(bytes.length);
          copy.setCrc(crc.getValue());
        }
        output.putNextEntry(copy);
        output.write(bytes);
        output.closeEntry();
      }
    }
    Files.write(apk, rewritten.toByteArray());
  }

  private static void swap(ByteBuffer table) {
    for (int chunk = table.getShort(2); chunk < table.limit(); chunk += table.getInt(chunk + 4)) {
      if (table.getShort(chunk) != 0x0200) continue;
      // Package chunk: the type name pool's offset is at 268; its string offsets follow its
      // 28-byte header, one int per type, in type id order.
      int names = chunk + table.getInt(chunk + 268) + 28;
      int first = table.getInt(names + 4 * (FIRST - 1));
      table.putInt(names + 4 * (FIRST - 1), table.getInt(names + 4 * (SECOND - 1)));
      table.putInt(names + 4 * (SECOND - 1), first);
      int end = chunk + table.getInt(chunk + 4);
      for (int inner = chunk + table.getShort(chunk + 2); inner < end; inner += table.getInt(inner + 4)) {
        short type = table.getShort(inner);
        // Type (0x0201) and type-spec (0x0202) chunks carry their type id at offset 8.
        if (type == 0x0201 || type == 0x0202) {
          int id = table.get(inner + 8);
          if (id == FIRST) table.put(inner + 8, (byte) SECOND);
          else if (id == SECOND) table.put(inner + 8, (byte) FIRST);
        }
      }
    }
  }
}
