/*
 * Builds disk images, PRGs and zips in memory and checks what the handlers return for them. A disk
 * listing one PRG becomes a tape, while a disk listing two PRGs, short input or a broken sector
 * chain comes back as the same array. PippinTest reuses the static builders.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The conversion rules of D64Handler, T64Handler, ZipHandler and PDBItem.checkName. */
public class ConversionTest {
	@TempDir Path dir;

	/** A 35 track image whose directory holds one PRG "HELLO", chained from track 17, sector 0. */
	static byte[] d64(byte[] prg) {
		// 683 sectors of 256 bytes; d is the start of sector index 358, which gets the one
		// directory entry, with its type byte at d+2 and start track 17 at d+3.
		byte[] img = new byte[683 * 256];
		int d = (357 + 1) * 256;
		img[d + 1] = (byte)0xff;
		img[d + 2] = (byte)0x82;
		img[d + 3] = 17;
		Arrays.fill(img, d + 5, d + 21, (byte)0xa0);
		System.arraycopy("HELLO".getBytes(), 0, img, d + 5, 5);
		// Payload goes in 254-byte pieces into consecutive sectors from index 336, after two link
		// bytes. For prg(300), which is 302 bytes, sector 336 takes 254 bytes and links to 17/1,
		// and sector 337 takes 48 bytes and ends the chain with 0/49.
		for(int s = 0, o = 0; o < prg.length; s++, o += 254) {
			int p = (336 + s) * 256, n = Math.min(254, prg.length - o);
			System.arraycopy(prg, o, img, p + 2, n);
			img[p] = (byte)(o + n < prg.length ? 17 : 0);
			img[p + 1] = (byte)(o + n < prg.length ? s + 1 : n + 1);
		}
		return img;
	}

	/** A PRG with load address 0x0801 and n data bytes. */
	static byte[] prg(int n) {
		byte[] b = new byte[n + 2];
		b[0] = 0x01; b[1] = 0x08;
		for(int i = 2; i < b.length; i++) b[i] = (byte)(i * 7);
		return b;
	}

	static File write(Path dir, String name, byte[] b) throws Exception {
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		try(FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
		return f;
	}

	@Test
	void singlePrgDiskBecomesTape() {
		byte[] prg = prg(300);
		PDBItem it = new D64Handler().handle("one.d64", d64(prg));
		byte[] t = it.content;
		assertEquals("one.t64", it.name);
		// Tape layout: signature at 0, source name at 40, type byte at 65, start and end address
		// at 66 and 68 (300 bytes from 0x0801 end at 0x092C), data offset 0x60 at 72, space-padded
		// name at 80, data from 96.
		assertEquals("C64S tape image file", new String(t, 0, 20));
		assertEquals("one.d64", new String(t, 40, 7));
		assertEquals(0x82, t[65] & 0xff);
		assertEquals(0x0801, (t[66] & 0xff) | (t[67] & 0xff) << 8);
		assertEquals(0x0801 + 300 - 1, (t[68] & 0xff) | (t[69] & 0xff) << 8);
		assertEquals(0x60, t[72]);
		assertEquals("HELLO           ", new String(t, 80, 16));
		assertArrayEquals(Arrays.copyOfRange(prg, 2, prg.length), Arrays.copyOfRange(t, 96, t.length));
		// A name without .d64 is kept.
		assertEquals("abc", new D64Handler().handle("abc", d64(prg)).name);
	}

	@Test
	void otherImagesGoInAsTheyAre() {
		byte[] two = d64(prg(10));
		// Marks a second directory entry as PRG, so the disk is not converted.
		two[(357 + 1) * 256 + 34] = (byte)0x82;
		assertSame(two, new D64Handler().handle("two.d64", two).content);
		byte[] tape = "C64S tape image file".getBytes();
		PDBItem t = new T64Handler().handle("tape.t64", tape);
		assertEquals("tape.t64", t.name);
		assertSame(tape, t.content);
		byte[] small = new byte[1000];
		assertSame(small, new D64Handler().handle("small.d64", small).content);
	}

	@Test
	void damagedChains() {
		byte[] loop = d64(prg(300));
		// The first sector now links to itself.
		loop[336 * 256 + 1] = 0;
		assertSame(loop, new D64Handler().handle("loop.d64", loop).content);
		byte[] outside = d64(prg(300));
		// Track 41 lies past the image's 35 tracks.
		outside[336 * 256] = 41;
		assertSame(outside, new D64Handler().handle("out.d64", outside).content);
		// an index below 2 in the last sector copies nothing from it
		byte[] empty = d64(prg(300));
		empty[337 * 256 + 1] = 0;
		// Only sector 336 counts, and its 254 bytes minus the load address leave 252.
		assertEquals(96 + 252, new D64Handler().handle("e.d64", empty).content.length);
	}

	/** A zip holding one.d64 (one PRG), TAPE.T64 and notes.txt. */
	static File zip(Path dir) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try(ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("one.d64")); z.write(d64(prg(300)));
			z.putNextEntry(new ZipEntry("TAPE.T64")); z.write(new byte[100]);
			z.putNextEntry(new ZipEntry("notes.txt")); z.write(1);
		}
		return write(dir, "both.zip", b.toByteArray());
	}

	@Test
	void zipGivesOneItemPerImage() throws Exception {
		// notes.txt yields no item, and the extension of TAPE.T64 is lowercased. Ten zero bytes
		// are no zip, so the result is null.
		List l = new ZipHandler().handle(zip(dir));
		assertEquals(2, l.size());
		assertEquals("one.t64", ((PDBItem)l.get(0)).name);
		assertEquals("TAPE.t64", ((PDBItem)l.get(1)).name);
		assertNull(new ZipHandler().handle(write(dir, "bad.zip", new byte[10])));
	}

	@Test
	void tapesAndZipsAreClosedAfterReading() throws Exception {
		File t = write(dir, "tape.t64", new byte[100]), z = zip(dir);
		// Compares this process's open descriptors, as Linux /proc lists them, before and after
		// reading.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		assertNotNull(new T64Handler().handle(t));
		assertNotNull(new ZipHandler().handle(z));
		assertEquals(open, fds.list().length);
	}

	@Test
	void checkNameFiltersAndShortens() {
		// Drops * and ?, lowercases the extension and cuts a 36-character base to 25 characters
		// plus "...".
		assertEquals("my game.d64", new PDBItem("my *game?.D64", new byte[0]).name);
		String n = new PDBItem("abcdefghijklmnopqrstuvwxyz0123456789.T64", new byte[0]).name;
		assertEquals("abcdefghijklmnopqrstuvwxy...t64", n);
	}
}
