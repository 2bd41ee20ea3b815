/*
 * Saves two items and parses the file by hand, checking the header, the record list and each part
 * record. The 61441-byte item is split into two records, and the 70-byte item stays in one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What PDB.saveAs writes, as Save As and Make PDB do. */
public class PDBTest {
	@TempDir Path dir;

	@Test
	void savesHeaderRecordsAndParts() throws Exception {
		PDB pdb = new PDB();
		pdb.items.add(new PDBItem("big.d64", new byte[61441]));
		pdb.items.add(new PDBItem("tape.t64", new byte[70]));
		File f = dir.resolve("games.pdb").toFile();
		pdb.saveAs(f);

		byte[] b = Files.readAllBytes(f.toPath());
		// 78-byte header, an 8-byte list entry and a 52-byte record header per record, then the
		// data.
		assertEquals(78 + 3 * 8 + 3 * 52 + 61441 + 70, b.length);
		assertEquals("DATAFrod", new String(b, 60, 8));
		assertEquals(3, (b[76] & 0xff) << 8 | b[77] & 0xff);

		// creation time in seconds from 1 January 1904, 00:00
		long sec = int32(b, 36) & 0xffffffffL;
		long made = new GregorianCalendar(1904, 0, 1).getTimeInMillis() + sec * 1000;
		assertTrue(Math.abs(made - System.currentTimeMillis()) < 60000, "created " + sec);

		String[] tags = { "SPLT", "PART", "SPLT" };
		// The first part of an item is tagged SPLT and a later part PART; 61441 splits into 61440
		// and 1.
		int[] index = { 0, 1, 0 }, size = { 61440, 1, 70 }, total = { 61441, 61441, 70 };
		for(int i = 0; i < 3; i++) {
			// A record's length is the distance to the next listed offset, or to the file end for
			// the last one.
			int r = int32(b, 78 + i * 8);
			int end = i < 2 ? int32(b, 78 + (i + 1) * 8) : b.length;
			assertEquals(tags[i], new String(b, r, 4));
			assertEquals(i < 2 ? "big.d64" : "tape.t64", new String(b, r + 4, 32).trim());
			assertEquals(i < 2 ? 2 : 1, int32(b, r + 36));
			assertEquals(index[i], int32(b, r + 40));
			assertEquals(total[i], int32(b, r + 44));
			assertEquals(size[i], int32(b, r + 48));
			assertEquals(52 + size[i], end - r);
		}
	}

	static int int32(byte[] b, int i) {
		// Big-endian signed 32-bit read.
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
	}
}
