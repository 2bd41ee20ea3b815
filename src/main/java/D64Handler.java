import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class D64Handler {
	Byte[] d;
	T64Handler t64 = new T64Handler();
	/** When false, every image is taken as it is; the "Smart conversion" box sets it. */
	boolean smart = true;
	
	public PDBItem handle(File f) {
		if(f == null) return null;
		byte[] b = new byte[(int)f.length()];
		try(FileInputStream fis = new FileInputStream(f)) {
			int i = fis.read(b);
			if(i != f.length()) throw new Exception("Wrong file size");
		}
		catch(Exception x) {
			x.printStackTrace();
			return null;
		}
		
		return handle(f.getName(), b);
	}
	
	/**
	 * Each entry is the first absolute sector of a track, zero based by track. Tracks 1-17 have 21
	 * sectors, 18-24 have 19, 25-30 have 18 and 31-40 have 17.
	 */
	static int[] track2sector = new int[] {
		0, 21, 42, 63, 84, 105, 126, 147, 168, 189,
		210, 231, 252, 273, 294, 315, 336, 357, 376, 395,
		414, 433, 452, 471, 490, 508, 526, 544, 562, 580,
		598, 615, 632, 649, 666, 683, 700, 717, 734, 751
	};
	
	/**
	 * This returns the byte offset of a track and sector, or -1 when the track is out of range or
	 * the sector would run past the image. Sector numbers are not checked per track.
	 */
	private static int sectorOffset(byte[] data, int track, int sector) {
		if(track < 1 || track > track2sector.length) return -1;
		long p = ((long)track2sector[track - 1] + sector) * 256;
		if(p < 0 || p + 256 > data.length) return -1;
		return (int)p;
	}
	
	public PDBItem handle(String name, byte[] data) {
		// Track 18 starts at sector 357 and its sector 1 holds the first directory block, so this
		// is offset (357 + 1) * 256 = 91648.
		int dir = (track2sector[17] + 1) * 256;
		if(!smart || data.length < dir + 256) return new PDBItem(name, data);
		// A zero link track means the directory has only this one block.
		if(data[dir] == 0) {
			// Found a bam / directory
			// For now, we only convert .d64 files with one PRG and nothing else.
			if(data[dir+2] == (byte)0x82 && data[dir+34] == 0 && data[dir+66] == 0 && data[dir+98] == 0
			 && data[dir+130] == 0 && data[dir+162] == 0 && data[dir+194] == 0 && data[dir+226] == 0) {
				byte[] c64name = new byte[16];
				System.arraycopy(data, dir + 5, c64name, 0, 16);

				// Found a PRG
				// Concatenate all sectors				
				int p = sectorOffset(data, data[dir+3], data[dir+4]);
				if(p < 0) return new PDBItem(name, data);
				
				// No file chain can have more sectors than the image holds, so exceeding this
				// count means the chain loops.
				int maxSectors = data.length / 256;
				int count = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Each block starts with a link; a non-zero track points to the next block, and
				// its 254 data bytes are copied in full.
				while(data[p] != 0) {
					if(++count > maxSectors) return new PDBItem(name, data);
					baos.write(data, p+2, 254);
					p = sectorOffset(data, data[p], data[p+1]);
					if(p < 0) return new PDBItem(name, data);
				}
				// In the last block the second link byte is the index of the last used byte, so the
				// file's bytes there are those at 2 to last, which is last - 1 bytes.
				int last = Math.max((data[p+1] & 0xff) - 1, 0);
				if(p + 2 + last > data.length) return new PDBItem(name, data);
				baos.write(data, p+2, last);
				return t64.handlePRG(name, c64name, baos.toByteArray());
			}
		}
		return new PDBItem(name, data);
	}
}
